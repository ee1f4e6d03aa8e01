/*
 * Gathers the app's services behind one object. Each getter returns a service built once together
 * with the instance, so every caller shares the same one. The only instance is the Engine
 * subclass's static one: getInstance here forwards to it, so ZangiEngine.getInstance() and
 * Engine.getInstance() give the same object. The configuration service is not held here; it is
 * fetched from its own singleton on each call.
 */
package com.zalrebex.project;

import android.app.Activity;

import com.zalrebex.project.core.services.IZangiNetworkService;
import com.zalrebex.project.core.services.impl.ZangiBlockContactService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingService;
import com.zalrebex.project.core.services.impl.ZangiMessagingService;
import com.zalrebex.project.core.services.impl.ZangiNetworkService;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiRegistrationService;
import com.zalrebex.project.core.services.impl.ZangiStorageService;

/**
 * The app's engine: one instance, reached as ZangiEngine.getInstance() or Engine.getInstance().
 */
public class ZangiEngine {

    /**
     * All seven services are built in field order while Engine's static instance is constructed,
     * which happens when Engine first loads.
     */
    private final ZangiStorageService storageService = new ZangiStorageService();
    private final IZangiNetworkService networkService = new ZangiNetworkService();
    private final ZangiMediaRoutingService mediaRoutingService = new ZangiMediaRoutingService();
    private final ZangiRegistrationService registrationService = new ZangiRegistrationService();
    private final ZangiMessagingService messagingService = new ZangiMessagingService();
    private final ZangiProfileServiceImpl profileService = new ZangiProfileServiceImpl();
    private final ZangiBlockContactService blockContactService = new ZangiBlockContactService();

    /** The running main screen, null when it is gone. */
    public Activity mainActivity;

    /**
     * Returns the subclass's instance, so callers always get that object and never a separately
     * constructed ZangiEngine.
     */
    public static ZangiEngine getInstance() {
        return Engine.getInstance();
    }

    public ZangiConfigurationService getConfigurationService() {
        return ZangiConfigurationService.getInstance();
    }

    public ZangiStorageService getStorageService() {
        return storageService;
    }

    public IZangiNetworkService getNetworkService() {
        return networkService;
    }

    public ZangiMediaRoutingService getZangiMediaRoutingService() {
        return mediaRoutingService;
    }

    public ZangiRegistrationService getRegistrationService() {
        return registrationService;
    }

    public ZangiMessagingService getMessagingService() {
        return messagingService;
    }

    public ZangiProfileServiceImpl getZangiProfileService() {
        return profileService;
    }

    public ZangiBlockContactService getZangiBlockContactService() {
        return blockContactService;
    }
}
