/*
 * Holds one APDU command together with the card's answer to it. A caller builds it with the
 * constructor and serializes it through buildArrayFromCommand. Whoever exchanges it with the card
 * fills in the response through the setters: dataOut, its length, the two status bytes and the
 * elapsed time. setDataIn and setLe let the same object be re-sent with new data or a new Le, for
 * example after a 61xx or 6Cxx status.
 */
package com.torrovik.common;

import java.io.ByteArrayOutputStream;

/**
 * One APDU exchange: the command (CLA, INS, P1, P2, data in, Le) and what the card answered (data
 * out, its length, SW1 and SW2), with the time the exchange took in nanoseconds.
 */
public class APDUCommand
{
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private byte[] dataIn;
    /**
     * Expected response length. It is written as one byte, so only its low eight bits are sent.
     */
    private int le;

    /**
     * Response fields start empty (null, 0) until the exchanger sets them.
     */
    private byte[] dataOut;
    private int dataOutLen;
    private byte swa;
    private byte swb;
    private long executionTime;

    public APDUCommand(byte cla, byte ins, byte p1, byte p2, byte[] dataIn, int le)
    {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.dataIn = dataIn;
        this.le = le;
    }

    /**
     * CLA INS P1 P2, then Lc and the data when there is data. Without data Le always follows (as
     * P3); after data it follows only when appendLe is set (a T=0 contact card takes no Le after
     * data and answers 61xx instead).
     */
    public byte[] buildArrayFromCommand(boolean appendLe)
    {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits. Every header byte, Lc
        // and Le therefore go out as single bytes (short APDU form), so an le of 256 is sent as
        // 0x00.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        // A zero-length array is treated like null: no Lc is written, only Le.
        if (dataIn != null && dataIn.length > 0)
        {
            // Lc is the data length as one byte, so data longer than 255 bytes does not fit this
            // form.
            out.write(dataIn.length);
            out.write(dataIn, 0, dataIn.length);
            if (appendLe)
                out.write(le);
        }
        else
        {
            // Case with no data. For example, cla 00, ins B2, p1 01, p2 0C, le 0 gives the five
            // bytes 00 B2 01 0C 00.
            out.write(le);
        }
        return out.toByteArray();
    }

    public byte getCla()
    {
        return cla;
    }

    public byte getIns()
    {
        return ins;
    }

    public byte getP1()
    {
        return p1;
    }

    public byte getP2()
    {
        return p2;
    }

    public byte[] getDataIn()
    {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn)
    {
        this.dataIn = dataIn;
    }

    public void setLe(int le)
    {
        this.le = le;
    }

    public byte[] getDataOut()
    {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut)
    {
        this.dataOut = dataOut;
    }

    public int getDataOutLen()
    {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen)
    {
        this.dataOutLen = dataOutLen;
    }

    public byte getSwa()
    {
        return swa;
    }

    public void setSwa(byte swa)
    {
        this.swa = swa;
    }

    public byte getSwb()
    {
        return swb;
    }

    public void setSwb(byte swb)
    {
        this.swb = swb;
    }

    public void setExecutionTime(long executionTime)
    {
        this.executionTime = executionTime;
    }
}
