package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Pix charge: the copy-and-paste code, its QR image (PNG in base64) and the transaction id
 * the payment status is asked by.
 */
public class PixResponse implements Serializable {
    @SerializedName("success")
    @Expose
    private boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("txid")
    @Expose
    private String txid;

    @SerializedName("qr_code")
    @Expose
    private String qrCode;

    @SerializedName("qr_code_base64")
    @Expose
    private String qrCodeBase64;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getTxid() {
        return txid;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getQrCodeBase64() {
        return qrCodeBase64;
    }
}
