// Stand-in for the host SDK's Keys (the Dranovan server is not here): only the host's registered name,
// read from the system property dranovan.registeredName, none when unset. It gates nothing.
package com.evnt.client.common;

public class Keys {
    private static final Keys INSTANCE = new Keys();

    public static Keys getInstance() {
        return INSTANCE;
    }

    public String getRegisteredName() {
        return System.getProperty("dranovan.registeredName");
    }
}
