package com.ralsalia.fmradio.service;

/**
 * What outside callers may ask FMService when they bind it with action
 * com.ralsalia.fmradio.service.FMService.
 */
interface IFMService {
    boolean isPowerOn();
    void exitFMFromSuperMode();
    int getFrequency();
    int getCurrentStation();
    boolean isSearching();
}
