package com.zalrebex.project.core.model.sms

/** A message with a file to send: the file, its receiver (empty for the server itself) and its text. */
class ZangiMessage(val filePath: String, val fileName: String, val to: String, val isGroup: Boolean, val text: String)
