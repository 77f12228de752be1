/*
 * Exercises RequestActivity, the inquiry form, against the rule's server. It covers the agreement
 * text and campaign list the form loads, the option dialogs, the input checks and their toasts,
 * photo attachments, and the /cs post with its fields, files and result dialog. Photos are faked
 * through the shadow ContentResolver: a cursor gives a path or a display name, plus an input
 * stream for the bytes. The gallery result is fed back with receiveResult. open waits for both
 * loads and then drains the looper, so each test starts from a settled form.
 */
package com.mitetix.nstation

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mitetix.nstation.ui.activity.RequestActivity
import com.mitetix.nstation.ui.dialog.OptionDialog
import com.mitetix.standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Inquiry form: RequestActivity's choices, checks, attachments and the /cs post. */
@RunWith(RobolectricTestRunner::class)
class InquiryTest {
    @get:Rule val rule = StandInRule()

    /**
     * The form is ready once the agreement text is filled in and exactly one campaign-list request
     * has been made.
     */
    private fun open(): RequestActivity = Robolectric.buildActivity(RequestActivity::class.java).setup().get().also { a ->
        rule.waitUntil { a.findViewById<TextView>(R.id.tv_agree_contents).text.isNotEmpty() && rule.server.calls(StandInServer.CAMPAIGN_PATH).size == 1 }
        // Twenty short rounds of idling and sleeping let answers posted from background threads
        // reach the views.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    private fun choose(a: Activity, row: Int, option: String) {
        a.findViewById<View>(row).performClick()
        (ShadowDialog.getLatestDialog() as OptionDialog).window!!.decorView.withText(option)!!.performClick()
    }

    /** Name, phone, email and content. */
    private fun fill(a: Activity, vararg v: String) =
        listOf(R.id.et_name, R.id.et_phone_number, R.id.et_email, R.id.et_input_inquiry).forEachIndexed { i, id -> a.findViewById<EditText>(id).setText(v[i]) }

    private fun okToast(a: Activity): String? {
        // The reset makes a missing toast read as null instead of an earlier toast.
        ShadowToast.reset()
        a.findViewById<View>(R.id.tv_positive).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A photo the gallery app hands over: its content URI, its row (with the file path, or as a document
     * picker gives it, the [name] alone) and its bytes (none: it can't be read).
     */
    private fun photo(a: Activity, n: Int, bytes: ByteArray?, name: Boolean = false): Uri {
        val uri = Uri.parse("content://com.example.gallery/photos/$n")
        // A cursor with a single column: DATA holding a file path, or DISPLAY_NAME holding only
        // the file name. moveToNext always answers true.
        shadowOf(a.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToNext() = true
            // Any other column gets -1 from indexOf, which is how a cursor reports an unknown
            // column.
            override fun getColumnIndex(column: String) = listOf(if (name) OpenableColumns.DISPLAY_NAME else MediaStore.Images.Media.DATA).indexOf(column)
            override fun getString(i: Int) = listOf(if (name) "IMG_$n.png" else "/storage/emulated/0/DCIM/IMG_$n.png")[i]
            override fun close() {}
        })
        // With null bytes, every open throws FileNotFoundException, so the photo cannot be read.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes ?: throw FileNotFoundException()) }
        return uri
    }

    /** Taps the attach button and, when the gallery opens, picks these photos. */
    private fun attach(a: RequestActivity, vararg photos: Uri): String? {
        ShadowToast.reset()
        a.findViewById<View>(R.id.iv_attach).performClick()
        // If no gallery intent was started, the tap was refused, and its toast is the result.
        val sent = shadowOf(a).nextStartedActivityForResult ?: return ShadowToast.getTextOfLatestToast()
        assertEquals(Intent.ACTION_PICK, sent.intent.action)
        // One photo comes back as the data URI and several come back as ClipData items; these are
        // the two shapes a gallery result can take.
        val data = if (photos.size == 1) Intent().setData(photos[0])
            else Intent().apply { clipData = ClipData.newRawUri(null, photos[0]).apply { photos.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, data)
        return ShadowToast.getTextOfLatestToast()
    }

    private fun agree(a: Activity) = a.findViewById<CheckBox>(R.id.cb_agree).setChecked(true)

    @Test
    fun sendsInquiryWithCampaignAndImage() {
        // A join for campaign 101 is made before the form opens, so that campaign is there to
        // choose and its id is posted below.
        URL(rule.server.apiUrl() + "/join?campid=101&mkey=7&userid=user-1").readText()
        val a = open()
        assertTrue(a.findViewById<TextView>(R.id.tv_agree_contents).text.startsWith("개인정보 수집 및 이용 동의"))
        val ok = a.findViewById<View>(R.id.tv_positive)
        // OK stays disabled until the agreement box is checked.
        assertFalse(ok.isEnabled)
        agree(a)
        assertTrue(ok.isEnabled)

        // The campaign row appears only for the savings request type.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_ad_select).visibility)
        choose(a, R.id.ll_request_type, a.getString(R.string.ns_request_type_savings))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_ad_select).visibility)
        choose(a, R.id.ll_ad_select, "포인트 퀴즈 참여")
        // The email is entered with surrounding spaces; the post below must carry it trimmed.
        fill(a, "홍길동", "01012345678", " gil@mail.example ", "적립이 안 됐어요")
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        assertNull(attach(a, photo(a, 1, png)))
        assertEquals(1, a.findViewById<LinearLayout>(R.id.ll_screenshot).childCount)

        ok.performClick()
        rule.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val cs = rule.server.calls("/cs").single()
        // Only these keys are compared, so any other parameters the form adds are ignored.
        val sent = mapOf("name" to "홍길동", "tel" to "01012345678", "email" to "gil@mail.example", "cstype" to "reward", "campid" to "101",
            "content" to "적립이 안 됐어요", "mkey" to "7", "userid" to "user-1")
        assertEquals(sent, cs.params().filterKeys { it in sent })
        // The file part is named after the last segment of the cursor's path, and its bytes arrive
        // unchanged.
        assertArrayEquals(png, cs.files()["IMG_1.png"])

        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.ns_inquiry_done), done.findViewById<TextView>(android.R.id.message)!!.text.toString())
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun checksRefuseMissingOrMalformedInput() {
        val a = open()
        agree(a)
        choose(a, R.id.ll_request_type, a.getString(R.string.ns_request_type_savings))
        ShadowToast.reset()
        // Here the campaign row refuses with ns_not_campaign instead of opening a list.
        a.findViewById<View>(R.id.ll_ad_select).performClick()
        assertEquals(a.getString(R.string.ns_not_campaign), ShadowToast.getTextOfLatestToast())

        fill(a, "홍길동", "01012345678", "gil@mail.example", "")
        // Empty inquiry content is refused.
        assertEquals(a.getString(R.string.ns_enter_all), okToast(a))
        fill(a, "홍길동", "01012345678", "gil@mail.example", "문의")
        // With content filled in, the form still refuses because no campaign was chosen.
        assertEquals(a.getString(R.string.ns_enter_all), okToast(a)) // no campaign chosen
        choose(a, R.id.ll_request_type, a.getString(R.string.ns_request_type_etc))
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_ad_select).visibility)
        // A phone number with dashes is refused.
        fill(a, "홍길동", "010-1234-5678", "gil@mail.example", "문의")
        assertEquals(a.getString(R.string.ns_not_phone_form), okToast(a))
        // The 10-digit phone number passes, and the email gil@mail is refused.
        fill(a, "홍길동", "0101234567", "gil@mail", "문의")
        assertEquals(a.getString(R.string.ns_not_email_form), okToast(a))
        // None of the refusals sent a request.
        assertTrue(rule.server.calls("/cs").isEmpty())
    }

    @Test
    fun attachesAtMostFiveImagesOfAtMostOneMegabyte() {
        val a = open()
        val shots = a.findViewById<LinearLayout>(R.id.ll_screenshot)
        // 1 MB + 1 byte is refused with its toast, while the 1 MB photo picked with it is kept, so
        // the limit includes exactly 1,048,576 bytes.
        assertEquals(a.getString(R.string.ns_max_image_size_1mb), attach(a, photo(a, 1, ByteArray(1024 * 1024 + 1)), photo(a, 2, ByteArray(1024 * 1024))))
        assertEquals(listOf("IMG_2.png"), a.attachedPaths.map { it.substringAfterLast('/') })
        // Five more photos on top of the one already attached would make six, so the whole pick is
        // refused and nothing is added.
        assertEquals(a.getString(R.string.ns_max_image_5), attach(a, *(3..7).map { photo(a, it, byteArrayOf(1)) }.toTypedArray()))
        assertEquals(1, shots.childCount)
        // Four more photos reach exactly five.
        assertNull(attach(a, *(3..6).map { photo(a, it, byteArrayOf(1)) }.toTypedArray()))
        assertEquals(5, shots.childCount)
        // At five attachments, the button refuses before the gallery opens.
        assertEquals(a.getString(R.string.ns_max_image_5), attach(a))
    }

    @Test
    fun attachesPicksWithoutAFilePathAndLeavesOutUnreadableOnes() {
        val a = open()
        // The pick with only a display name is attached; the unreadable one is left out and no
        // toast is shown.
        assertNull(attach(a, photo(a, 1, byteArrayOf(1), name = true), photo(a, 2, null)))
        assertEquals(listOf("IMG_1.png"), a.attachedPaths.map { it.substringAfterLast('/') })
        assertEquals(1, a.findViewById<LinearLayout>(R.id.ll_screenshot).childCount)
    }

    @Test
    fun timeoutShowsItsToast() {
        val a = open()
        agree(a)
        choose(a, R.id.ll_request_type, a.getString(R.string.ns_request_type_etc))
        fill(a, "홍길동", "01012345678", "gil@mail.example", "문의")
        // A listening socket that never accepts becomes the API host, so the post gets no answer
        // and waits for the client's timeout.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            NStationSDK.setHostUrl(a, "http://127.0.0.1:${silent.localPort}/api", rule.server.partnerUrl(), rule.server.cdnUrl())
            ShadowToast.reset()
            a.findViewById<View>(R.id.tv_positive).performClick()
            // Allows up to 15 s of real time for the timeout toast, idling the looper so the toast
            // can show.
            val end = System.currentTimeMillis() + 15000
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        assertEquals(a.getString(R.string.ns_work_time_exceeded), ShadowToast.getTextOfLatestToast())
        // On timeout, the progress dialog is dismissed along with the toast.
        assertFalse(a.progressDialog.isShowing)
    }
}
