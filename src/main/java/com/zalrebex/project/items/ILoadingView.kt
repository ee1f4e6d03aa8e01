package com.zalrebex.project.items

/** A view that can show that its work is in progress (the More tab's rows). */
interface ILoadingView
