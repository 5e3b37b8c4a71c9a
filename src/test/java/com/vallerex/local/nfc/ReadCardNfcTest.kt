package com.vallerex.local.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.SocketManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.nfc.IsoDepCards
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReadCardNfcTest {
    private val states = CopyOnWriteArrayList<Pair<Int, String?>>()
    private val icCards = CopyOnWriteArrayList<Pair<String?, Int>>()
    private val idCards = CopyOnWriteArrayList<IdCardData>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(cardType: Int, text: String?) { states += cardType to text }
        override fun onReadIDCardSuccess(result: IdCardData) { idCards += result }
        override fun onReadICCardSuccess(cardNumber: String?, cardType: Int) { icCards += cardNumber to cardType }
    }

    private fun sdk(vararg scan: EnableCardScanType): ReadCardOutMethod {
        org.robolectric.Robolectric.setupContentProvider(com.vallerex.utils.DeviceIdUtil.CostomContentProvider::class.java, "com.lanlelia.xzmsapp.deviceid")
        SocketManager.removeIpAndPort("primary.server.example", 9999)
        SocketManager.removeIpAndPort("backup.server.example", 9999)
        ReadCardManager.contextWeakReference = WeakReference(null)
        val sdk = ReadCardManager.builder(RuntimeEnvironment.getApplication())
            .buildAppId("app-under-test").buildReadCardType(ReadCardType.NFC)
            .buildEnableCardScanType(*scan).buildCreate()
        var code = 0
        sdk.readCardInit(object : InitListener { override fun onResponse(code0: Int, msg: String) { code = code0 } })
        assertEquals(StatusCode.ININ_OK.code, code)
        return sdk
    }

    private fun present(sdk: ReadCardOutMethod, tag: Tag) {
        sdk.readCardStart(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag), listener)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tagWithoutNfcB_isReportedAsIcCardWithItsId() {
        val sdk = sdk()
        val extras = Bundle().apply { putShort(NfcA.EXTRA_SAK, 0x08); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(4, 0)) }
        present(sdk, Tag.createMockTag(byteArrayOf(0x1A, 0x2B, 0x3C, 0x4D), intArrayOf(1), arrayOf(extras), 0))
        assertEquals(listOf("1A2B3C4D" to StatusCode.CARD_IC.code), icCards)
    }

    @Test
    fun enabledIsoDepCards_areReportedWithTheirCodes() {
        val sdk = sdk(EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_CMCC_SIM)
        present(sdk, IsoDepCards.Lct(byteArrayOf(1, 1, 1, 1), "3100660112345678", "20240101", "20341231").tag())
        present(sdk, IsoDepCards.SocialSecurity(byteArrayOf(2, 2, 2, 2), byteArrayOf(0x86.toByte(), 0x01, 0x23, 0x45, 0x67)).tag())
        present(sdk, IsoDepCards.Sim(byteArrayOf(3, 3, 3, 3), "89860012345678901234").tag())
        assertEquals(listOf(
            "3100660112345678" to StatusCode.CARD_LCT_NORMAL.code,
            "8601234567" to StatusCode.CARD_SB.code,
            "89860012345678901234" to StatusCode.CARD_CMCC_SIM.code), icCards)
    }
}
