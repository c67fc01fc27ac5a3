/*
 * Bundles a device's strings into one mutable object: mac, mac2, typ, nazwa, lokalizacja and opis
 * each have a getter and setter, while pass has only a setter. Every field starts null, and no
 * setter checks or converts its argument, so whatever a caller stores comes back unchanged.
 */
package com.elnotro.sensor.sensor;

public class Device {
    private String mac;
    private String mac2;
    private String pass;
    private String typ;
    private String nazwa;
    private String lokalizacja;
    private String opis;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac2() {
        return mac2;
    }

    public void setMac2(String mac2) {
        this.mac2 = mac2;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getNazwa() {
        return nazwa;
    }

    public void setNazwa(String nazwa) {
        this.nazwa = nazwa;
    }

    public String getLokalizacja() {
        return lokalizacja;
    }

    public void setLokalizacja(String lokalizacja) {
        this.lokalizacja = lokalizacja;
    }

    public String getOpis() {
        return opis;
    }

    public void setOpis(String opis) {
        this.opis = opis;
    }
}
