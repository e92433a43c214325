package com.sytarix.tuktuk.file;

/** The Live chats list's cache files, read as ChatsFiles reads them. */
public class LiveChatFiles extends ChatsFiles {
}
