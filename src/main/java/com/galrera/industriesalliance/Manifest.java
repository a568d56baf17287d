package com.galrera.industriesalliance;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE="com.galrera.industriesalliance.permission.JPUSH_MESSAGE"; 
    } 
}
