package com.zalrebex.project.core.model.contacts

/** A phone number as the address book holds it (number) and in E.164 form without the plus (fullNumber). */
class ZangiNumber(val number: String?, val fullNumber: String?, val firstContact: ZangiContact?)
