/*
 * Holds one protocol entry for a spinner: a name, a principal number, a code, a description and a
 * display order, all set by the constructor.
 */
package edu.nornedor.birds.ebird.models;

public class ProtocolSpinnerModel {
    public String protocolName;
    public int principal;
    public String pCode;
    public String pDesc;
    /**
     * displayOrder is set only by the constructor and, unlike the other four fields, has no getter
     * or setter.
     */
    public int displayOrder;

    public ProtocolSpinnerModel(String name, int principal, String pCode, String pDesc, int order){
        this.protocolName = name;
        this.principal = principal;
        this.pCode = pCode;
        this.pDesc = pDesc;
        this.displayOrder = order;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public int getPrincipal() {
        return principal;
    }

    public void setPrincipal(int principal) {
        this.principal = principal;
    }

    public String getpCode() {
        return pCode;
    }

    public void setpCode(String pCode) {
        this.pCode = pCode;
    }

    public String getpDesc() {
        return pDesc;
    }

    public void setpDesc(String pDesc) {
        this.pDesc = pDesc;
    }
}
