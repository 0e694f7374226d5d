/*
 * Carries only operation code 0x15, so isWait on it returns true.
 */
package com.torrovik.asap.protocol.response;

public class WaitResponse extends Response
{
    @Override
    public String toString()
    {
        return "WaitResponse()";
    }

    public WaitResponse()
    {
        super(0x15);
    }
}
