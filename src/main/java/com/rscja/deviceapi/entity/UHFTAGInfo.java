/*
 * Holds one tag as parsed from a module frame, with every value already turned into text.
 */
package com.rscja.deviceapi.entity;

/**
 * One tag as read from the module; every field is text.
 */
public class UHFTAGInfo {

    private String epc;
    private String pc;
    /**
     * Plain EPC mode parsing never sets this, so it stays null for those tags.
     */
    private String user;
    /**
     * Either a negative dBm figure with two decimals, such as -19.90, or N/A.
     */
    private String rssi;
    /**
     * The antenna number in decimal, e.g. 1 for bytes 01 00.
     */
    private String ant;

    public String getEPC() {
        return epc;
    }

    public void setEPC(String epc) {
        this.epc = epc;
    }

    public String getPc() {
        return pc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getAnt() {
        return ant;
    }

    public void setAnt(String ant) {
        this.ant = ant;
    }
}
