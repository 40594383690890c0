package com.vallenex.android.multiscreen.messagefactory;

/**
 * Base class for message factories
 */
public abstract class AbsMessageFactory {

    /**
     * Notification message about successful start video playing on STB
     * as a result of pushing content to it.
     */
    public static final int NOTIFICATION_PLAY_SUCCESSFUL = 0;
    
    /**
     * Notification message about errors or some other situation that prevented
     * a pushing content from being played on STB
     */
    public static final int NOTIFICATION_PLAY_FAILED = 1;
    
    /**
     * Notification message about parental control rating prevented
     * a pushing content from being played on STB
     */
    public static final int NOTIFICATION_PLAY_RESTRICTED = 2;
}
