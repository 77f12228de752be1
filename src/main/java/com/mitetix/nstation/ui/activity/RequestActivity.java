/*
 * Collects a support inquiry (request type, an optional campaign, contact details and up to five
 * images) and POSTs it through ApiClient. onCreate wires the listeners and starts two GET loads:
 * the campaign list fills campaignIds, and the consent text fills the agreement view. The image
 * picker's result arrives in onActivityResult, which copies each image into filesDir and records
 * the copy in attachedPaths. The OK button validates the inputs, then submitInquiry reads those
 * same shared fields to build the request. The visibility of adSelectLayout, which
 * selectRequestType sets, decides whether a campaign is required and sent.
 */
package com.mitetix.nstation.ui.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mitetix.nstation.R;
import com.mitetix.nstation.common.ApiConstants;
import com.mitetix.nstation.common.Logger;
import com.mitetix.nstation.network.ApiClient;
import com.mitetix.nstation.ui.dialog.OptionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 사용자 문의 화면
 */
public class RequestActivity extends AppCompatActivity {

    /**
     * Tag passed to every Logger call in this activity.
     */
    private static final String TAG = "RequestActivity";
    /**
     * Preferences named "NStationSDK", read once for the dialog style and handed to every
     * ApiClient this activity builds.
     */
    public SharedPreferences pref;

    /**
     * Keys are the labels the user sees. submitInquiry maps the shown label back to its code with
     * this map. A HashMap does not guarantee that keySet follows the order of the put calls, so
     * the dialog lists the labels in hash order.
     */
    public HashMap<String, String> requestTypeCodes = new HashMap<>(); // {요청타입명, 요청타입코드}
    /**
     * Keeps the order the server sent for the picker list. Keys are names with HTML stripped, so
     * two campaigns with the same plain name collapse into one entry and the last id wins.
     */
    public LinkedHashMap<String, Integer> campaignIds = new LinkedHashMap<>(); // {캠페인명, 캠페인id}
    /**
     * Paths of the copies made in filesDir. The five-image cap is checked against its size, new
     * copy names are checked against it for collisions, and it is sent as uploadfiles[].
     */
    public ArrayList<String> attachedPaths = new ArrayList<>(); // 첨부이미지 리스트

    public TextView requestTypeView, adSelectView;
    public LinearLayout adSelectLayout;
    public EditText nameInput, phoneInput, emailInput, inquiryInput;

    /**
     * Stays null until the first choice, and indexOf(null) gives -1, so the system dialog then
     * opens with no item checked.
     */
    public String selectedRequestType = null;
    public String selectedCampaign = null;

    /**
     * Created again on each submission and dismissed in that request's callback.
     */
    public ProgressDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferSystemDialog is captured once by the click lambdas below, so a change to the
        // preference while this screen is open has no effect.
        pref = getSharedPreferences("NStationSDK", Context.MODE_PRIVATE);
        boolean preferSystemDialog = pref.getBoolean("PREFER_SYSTEM_DIALOG", false);
        setContentView(R.layout.activity_quest);

        // Labels come from string resources while the codes are fixed, so the map stays correct in
        // every locale.
        requestTypeCodes.put(getString(R.string.ns_request_type_participate), "join");
        requestTypeCodes.put(getString(R.string.ns_request_type_savings), "reward");
        requestTypeCodes.put(getString(R.string.ns_request_type_service_obstacle), "error");
        requestTypeCodes.put(getString(R.string.ns_request_type_etc), "etc");

        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.ns_use_request));

        // Hidden until selectRequestType sees the savings label.
        adSelectLayout = findViewById(R.id.ll_ad_select);
        adSelectLayout.setVisibility(View.GONE);

        requestTypeView = findViewById(R.id.tv_request_type);
        LinearLayout requestTypeLayout = findViewById(R.id.ll_request_type);
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone_number);
        emailInput = findViewById(R.id.et_email);
        inquiryInput = findViewById(R.id.et_input_inquiry);
        CheckBox agreeCheck = findViewById(R.id.cb_agree);
        TextView cancelButton = findViewById(R.id.tv_negative);
        TextView okButton = findViewById(R.id.tv_positive);

        /*
         * 요쳥타입 레이아웃
         */
        requestTypeLayout.setOnClickListener(view -> {
            // The array is built at click time, so the dialog's which index and the checked index
            // both refer to this same array.
            String[] requestTypes = requestTypeCodes.keySet().toArray(new String[0]);
            if (preferSystemDialog) {
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
                        .setTitle(getString(R.string.ns_request_type_select))
                        .setSingleChoiceItems(requestTypes, Arrays.asList(requestTypes).indexOf(selectedRequestType), (dialog, which) -> {
                            selectRequestType(requestTypes[which]);
                            dialog.dismiss();
                        }).show();
            } else {
                OptionDialog dialog = new OptionDialog(RequestActivity.this,
                        getString(R.string.ns_request_type_select),
                        requestTypes, selectedRequestType, this::selectRequestType);
                dialog.show();
            }
        });

        /*
         * 광고선택 레이아웃
         */
        adSelectView = findViewById(R.id.tv_ad_select);
        adSelectLayout.setOnClickListener(view -> {
            // The map is still empty if loadCampaigns has not answered yet, has failed or returned
            // no campaigns, and in that case a toast appears instead of an empty list.
            if (campaignIds.size() < 1) {
                Toast.makeText(RequestActivity.this, R.string.ns_not_campaign, Toast.LENGTH_LONG).show();
                return;
            }

            String[] campaigns = campaignIds.keySet().toArray(new String[0]);

            if (preferSystemDialog) {
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
                        .setTitle(getString(R.string.ns_participation_campaign))
                        .setSingleChoiceItems(campaigns, Arrays.asList(campaigns).indexOf(selectedCampaign), (dialog, which) -> {
                            selectedCampaign = campaigns[which];
                            adSelectView.setText(selectedCampaign);
                            dialog.dismiss();
                        }).show();

            } else {
                // Gets a fresh array with the same contents and order as campaigns, and the
                // callback receives the chosen name itself rather than an index.
                OptionDialog dialog = new OptionDialog(RequestActivity.this,
                        getString(R.string.ns_participation_campaign),
                        campaignIds.keySet().toArray(new String[0]), selectedCampaign, campaign -> {
                    selectedCampaign = campaign;
                    adSelectView.setText(selectedCampaign);
                });
                dialog.show();
            }
        });

        /*
         * 이미지 attach 버튼
         */
        findViewById(R.id.iv_attach).setOnClickListener(view -> {
            // This is only an early check: a multiple selection can still go past five, so
            // onActivityResult checks again with the real count.
            if (attachedPaths.size() >= 5) {
                Toast.makeText(RequestActivity.this, R.string.ns_max_image_5, Toast.LENGTH_LONG).show();
                return;
            }

            Intent photoIntent = new Intent(Intent.ACTION_PICK);       // 기본 포토 앱 실행
            photoIntent.setType("image/*");                           // 사진 선택
            photoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);   // 다중선택 허용
            photoIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"}); // 다중 확장자 설정
            // Request code 10000 is the one onActivityResult matches.
            startActivityForResult(photoIntent, 10000);
        });

        /*
         * 사용자 정보에 대한 수집 및 이용에 대한 동의 CheckBox
         */
        agreeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> okButton.setEnabled(isChecked));

        /*
         * 취소/확인 버튼
         */
        cancelButton.setOnClickListener(view -> finish());
        okButton.setOnClickListener(view -> {
            // A request type text still equal to the select prompt means none was chosen. A
            // campaign is required only while its row is visible, meaning the savings type is
            // selected.
            if (nameInput.getText().toString().isEmpty() || phoneInput.getText().toString().isEmpty() ||
                    emailInput.getText().toString().isEmpty() || inquiryInput.getText().toString().isEmpty() ||
                    requestTypeView.getText().equals(getString(R.string.ns_request_type_select)) ||
                    (adSelectLayout.getVisibility() == View.VISIBLE &&
                            adSelectView.getText().equals(getString(R.string.ns_ad_select)))) {
                Toast.makeText(RequestActivity.this, R.string.ns_enter_all, Toast.LENGTH_LONG).show();
                return;
            }

            // Digits only, with no dashes: "01012345678" matches as 010 + 1234 + 5678, and
            // "0101234567" also matches as 010 + 123 + 4567. "01512345678" fails because 5 is not
            // in 0, 1 or 6–9.
            if (!Pattern.matches("^01(?:0|1|[6-9])(?:\\d{3}|\\d{4})\\d{4}$", phoneInput.getText().toString())) {
                Toast.makeText(this, R.string.ns_not_phone_form, Toast.LENGTH_SHORT).show();
                return;
            }

            // Trimmed here the same way submitInquiry trims it before sending, so the checked
            // value is the one sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString().trim()).matches()) {
                Toast.makeText(this, R.string.ns_not_email_form, Toast.LENGTH_SHORT).show();
                return;
            }

            submitInquiry();
        });

        // Both loads run after the listeners are set and answer asynchronously, so the campaign
        // picker may open before campaignIds is filled.
        loadCampaigns();
        loadAgreeContents();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored.
        if (resultCode == RESULT_OK && requestCode == 10000) {
            // A single pick arrives through getData with no ClipData, so the count stays 1. A
            // multiple pick sets ClipData and its item count replaces the 1.
            int cnt = 1; // 다런선택 갯수
            ClipData clipData = data.getClipData(); // 멀티이미지라면 이 ClipData에 값이 있음.
            if (clipData != null) cnt = clipData.getItemCount();

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = findViewById(R.id.ll_screenshot);

            // The whole batch is refused rather than trimmed: with 3 images attached and 3 picked,
            // 3 + 3 = 6 > 5, so nothing is added.
            if (attachedPaths.size() + cnt > 5) {
                Toast.makeText(RequestActivity.this, R.string.ns_max_image_5, Toast.LENGTH_LONG).show();
                return;
            }

            for (int idx = 0; idx < cnt; idx++) {
                Uri data_uri = null;
                if (clipData == null) { // 단일 선택이라면
                    data_uri = data.getData();
                } else {
                    data_uri = clipData.getItemAt(idx).getUri();
                }
                // The DATA column is asked for a real file path, and getColumnIndex returns -1
                // when the provider has no such column.
                Cursor cursor = getContentResolver().query(data_uri, null, null, null, null);
                cursor.moveToNext();
                int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String photoPath = pathColumn != -1 ? cursor.getString(pathColumn) : null;
                // A provider that gives no file path (a document or cloud picker) still names the file.
                if (photoPath == null) photoPath = "/" + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                cursor.close();

                File file = null;
                try {
                    InputStream in = getContentResolver().openInputStream(data_uri);
                    // The name is the picked file's own name. The substring keeps the leading "/",
                    // so "/a/b/IMG_1.jpg" gives "/IMG_1.jpg", which File places under filesDir. An
                    // attached image of the same name keeps its copy: this one gets "1_IMG_1.jpg".
                    file = new File(
                            this.getApplicationContext().getFilesDir(),
                            photoPath.substring(photoPath.lastIndexOf("/")));
                    // The loop checks only names already in attachedPaths. With "/IMG_1.jpg" taken
                    // it tries "1_IMG_1.jpg", then "2_IMG_1.jpg", and so on. A file on disk from a
                    // removed attachment is not in the list, so its name can be reused and
                    // overwritten.
                    for (int n = 1; attachedPaths.contains(file.getPath()); n++) {
                        file = new File(this.getApplicationContext().getFilesDir(), n + "_" + photoPath.substring(photoPath.lastIndexOf("/") + 1));
                    }

                    if (in != null) {
                        // 선택한 이미지를 앱 내부 저장소로 복사
                        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                            // Copies in 1 KB chunks until read stops returning bytes, and
                            // try-with-resources closes both streams.
                            final byte[] buf = new byte[1024];
                            int len;
                            while ((len = input.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An image that can't be read is left out.
                    e.printStackTrace();
                    continue;
                }

                // Later steps use this copy's path, not the picked uri, except for the thumbnail.
                final String path = file.getPath();

                // The limit is 1024 × 1024 = 1,048,576 bytes of the copy. A larger image is
                // skipped with a toast, and the loop moves on to the next picked image.
                if (new File(path).length() > (1024 * 1024)) { // 1Mb 사이즈 제한
                    Toast.makeText(RequestActivity.this, R.string.ns_max_image_size_1mb, Toast.LENGTH_LONG).show();
                    continue;
                }

                // The view is inflated without a parent and then appended to the screenshot strip,
                // one view per accepted image.
                ConstraintLayout v = (ConstraintLayout) inflater.inflate(R.layout.item_screenshot, null, false);
                layout.addView(v);

                // The path is added only after the size check passes, so every listed path has a
                // view on screen.
                attachedPaths.add(path);

                ImageView imageView = v.findViewById(R.id.iv_screenshot);
                try {
                    // The thumbnail is decoded from the original uri, not from the copy. If
                    // decoding fails, the view stays empty but the path remains attached.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data_uri);
                    imageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ImageView delButton = v.findViewById(R.id.iv_screenshot_delete);
                // path and v are fixed for each loop turn, so each delete button removes only its
                // own view and list entry. The copied file in filesDir is left in place.
                delButton.setOnClickListener(view -> {
                    layout.removeView(v); // 레이아웃에서 이미지 삭제
                    attachedPaths.remove(path); // 리스트에서 파일경로 삭제
                });
            }
        }
    }

    /**
     * Both dialog styles call this method. It shows the campaign row only for the savings label.
     * Switching to another type hides the row without clearing selectedCampaign or its text.
     */
    public final void selectRequestType(String requestType) {
        selectedRequestType = requestType;
        requestTypeView.setText(requestType);
        if (selectedRequestType.equals(getString(R.string.ns_request_type_savings))) {
            adSelectLayout.setVisibility(View.VISIBLE);
        } else {
            adSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a GET with userid, mkey and mckey to the campaign path. The callback reads the "camp"
     * array and puts each entry's HTML-decoded name (default "") with its campid (default -1).
     * Entries are added to whatever the map already holds.
     */
    public final void loadCampaigns() {
        ApiClient request = new ApiClient(pref);
        request.requestUrl = request.baseUrl + ApiConstants.CAMPAIGN_PATH;
        request.httpMethod = "GET";
        request.callback = (isSuccess, obj, response) -> {
            if (isSuccess) {
                try {
                    // Only the response length is logged, not its content.
                    Logger.logDebug(TAG, "obj length:" + obj.toString().length());

                    // optJSONArray gives null when "camp" is missing, and the null check below
                    // then skips the loop.
                    JSONArray data = new JSONObject(obj.toString()).optJSONArray("camp");

                    if (data != null && data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            campaignIds.put(Html.fromHtml(item.optString("name", "")).toString(), item.optInt("campid", -1));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.logError(TAG, "getCampList error");
            }
        };
        request.params.put("userid", request.userId);
        request.params.put("mkey", request.mKey);
        request.params.put("mckey", request.mcKey);
        request.execute();
    }

    /**
     * Sends a GET with the same three keys to the agree path and renders cs_agree_contents as HTML
     * into the consent view. If the key is missing, optString gives "" and the view is set empty.
     */
    public final void loadAgreeContents() {
        ApiClient request = new ApiClient(pref);
        request.requestUrl = request.baseUrl + ApiConstants.AGREE_PATH;
        request.httpMethod = "GET";
        request.callback = (isSuccess, obj, response) -> {
            if (isSuccess) {
                try {
                    Logger.logDebug(TAG, "obj length:" + obj.toString().length());
                    JSONObject data = new JSONObject(obj.toString());
                    String agreeContents = data.optString("cs_agree_contents");
                    ((TextView) findViewById(R.id.tv_agree_contents)).setText(Html.fromHtml(agreeContents));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.logError(TAG, "getAgreeContents error");
            }
        };
        request.params.put("userid", request.userId);
        request.params.put("mkey", request.mKey);
        request.params.put("mckey", request.mcKey);
        request.execute();
    }

    /**
     * Shows a spinner, then POSTs the form to "/cs". The callback either shows a completion dialog
     * that closes the screen or logs the error.
     */
    public final void submitInquiry() {
        progressDialog = new ProgressDialog(RequestActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.ns_plz_wait));
        progressDialog.show();

        // The label shown came from the same string resources used as map keys, so the lookup
        // finds the code for any type chosen in a dialog.
        String cstype = requestTypeCodes.get(requestTypeView.getText().toString());
        // 0 is sent when no campaign applies. This differs from the -1 that loadCampaigns stores
        // for an entry without a campid.
        int camId = 0;
        // Only the savings type, whose row is visible, sends a campaign. Switching away from it
        // hides the row but keeps the last chosen campaign text.
        if (adSelectLayout.getVisibility() == View.VISIBLE && campaignIds.get(adSelectView.getText().toString()) != null) {
            camId = campaignIds.get(adSelectView.getText().toString());
        }

        ApiClient request = new ApiClient(pref);
        request.requestUrl = request.baseUrl + "/cs";
        request.httpMethod = "POST";
        request.callback = (isSuccess, obj, response) -> {
            // Dismissed first, on both success and failure, so the spinner never outlives the
            // request.
            progressDialog.dismiss();
            if (isSuccess) {
                try {
                    Logger.logDebug(TAG, "obj length:" + obj.toString().length());

                    // Not cancelable, so the Back key cannot close it, and only the confirm button
                    // finishes the activity.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.ns_notice)
                            .setMessage(R.string.ns_inquiry_done)
                            .setPositiveButton(R.string.ns_confirm, (dialogInterface, i) -> {
                                finish();
                            })
                            .setCancelable(false)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.logError(TAG, "getCS error");
                // Only a response text containing "Timeout" produces a toast. Any other failure is
                // only logged, and the form stays filled for another try.
                if (obj.toString().contains("Timeout")) {
                    Toast.makeText(RequestActivity.this, R.string.ns_work_time_exceeded, Toast.LENGTH_LONG).show();
                }
            }
        };
        request.params.put("mkey", request.mKey);
        request.params.put("mckey", request.mcKey);
        request.params.put("userid", request.userId);
        request.params.put("email", emailInput.getText().toString().trim());
        request.params.put("tel", phoneInput.getText().toString());
        request.params.put("cstype", cstype);
        request.params.put("campid", camId);
        request.params.put("name", nameInput.getText().toString());
        request.params.put("content", inquiryInput.getText().toString());
        // The list of local copy paths is passed as a single parameter, so ApiClient receives file
        // paths rather than image bytes.
        request.params.put("uploadfiles[]", attachedPaths);
        request.execute();
    }
}
