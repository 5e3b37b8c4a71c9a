/*
 * Callback contract for card-reading results. The state, ID card and IC card callbacks must be
 * implemented, while the passport and encrypted-data callbacks default to doing nothing.
 */
package com.vallerex.listener;

import com.vallerex.bean.EPassportData;
import com.vallerex.bean.EncryptedData;
import com.vallerex.bean.IdCardData;

public interface ReadCardListener {

    void onReadCardState(int cardType, String text);

    void onReadIDCardSuccess(IdCardData result);

    void onReadICCardSuccess(String cardNumber,int cardType);

    default void onReadPassportSuccess(EPassportData result){
    }

    default void onEncryptedData(EncryptedData data) {}
}
