package com.zalrebex.project.core.services;

/** A Java interface, so that Kotlin callers may use isOnline as a property or call isOnline(). */
public interface IZangiNetworkService {
    boolean isOnline();
}
