/*
 * Shows the rewards received in a chosen date range, with an optional filter by reward kind.
 * onCreate reads preferences for the dialog style, footer visibility and whether the kind filter
 * is shown, then loads once using the period label already in periodView. updatePeriod turns that
 * label into a start date and calls requestRewardList, which maps the kind label to a numeric type
 * and sends a GET request; updateRewardList parses the JSON reply into RewardItem objects for the
 * adapter. Both pickers write the chosen label into their TextView and then call updatePeriod
 * again, so the TextView texts are the only record of the current filters.
 */
package com.mitetix.nstation.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitetix.nstation.R;
import com.mitetix.nstation.common.ApiConstants;
import com.mitetix.nstation.common.Logger;
import com.mitetix.nstation.model.RewardItem;
import com.mitetix.nstation.network.ApiClient;
import com.mitetix.nstation.network.ResponseListener;
import com.mitetix.nstation.ui.adapter.BenefitsAdapter;
import com.mitetix.nstation.ui.dialog.OptionDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 보상 받은 내역을 화면에 노출한다.
 */
public class BenefitsReceivedActivity extends AppCompatActivity {
	public TextView benefitsKindView;
	public TextView periodView;
	public TextView termView;
	public TextView noReceiveBenefitsView;
	public RecyclerView recyclerView;
	public BenefitsAdapter adapter;
	public ArrayList<RewardItem> rewardList;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_benefit_received);

		SharedPreferences prefs = getSharedPreferences(ApiConstants.PREFS_NAME, Context.MODE_PRIVATE);

		// Read once and captured by the click lambdas below, so a later change to this preference
		// takes effect only when the activity is created again.
		boolean useSystemDialog = prefs.getBoolean("PREFER_SYSTEM_DIALOG", false);
		boolean footerVisible = prefs.getBoolean("PREFER_FOOTER_VISIBILITY", true);

		this.findViewById(R.id.iv_back).setOnClickListener(view -> {
			this.finish();
		});

		TextView titleView = this.findViewById(R.id.tv_title);
		LinearLayout kindLayout = this.findViewById(R.id.ll_benefits_kind);
		this.benefitsKindView = this.findViewById(R.id.tv_benefits_kind);
		this.termView = this.findViewById(R.id.tv_term);
		this.recyclerView = this.findViewById(R.id.rv_list);
		this.noReceiveBenefitsView = this.findViewById(R.id.tv_no_receive_benefits);
		View footer = this.findViewById(R.id.i_footer);
		footer.setVisibility(footerVisible ? View.VISIBLE : View.GONE);

		titleView.setText(this.getString(R.string.ns_benefits_received));

		LinearLayout periodLayout = this.findViewById(R.id.ll_period);
		this.periodView = this.findViewById(R.id.tv_period);
		periodLayout.setOnClickListener(view -> {
			String[] options = new String[]{
					this.getString(R.string.ns_recently_week1),
					this.getString(R.string.ns_recently_month1),
					this.getString(R.string.ns_recently_month3)
			};

			if (useSystemDialog) {
				// The checked item is the option equal to the current label; indexOf returns -1
				// when the label matches none of them, and then no item is checked.
				new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
						.setTitle(this.getString(R.string.ns_term))
						.setSingleChoiceItems(options, Arrays.asList(options).indexOf(this.periodView.getText().toString()),
								(dialog, i) -> this.onPeriodSelected(options, dialog, i))
						.show();
			} else {
				new OptionDialog(this,
						this.getString(R.string.ns_term),
						options,
						this.periodView.getText().toString(), this::onPeriodChanged)
						.show();
			}
		});

		// When the kind row is hidden, benefitsKindView keeps whatever text the layout gives it,
		// and requestRewardList still maps that text to a reward type.
		if (prefs.getBoolean("PREFER_PURCHASE_BENEFITS_VISIBILITY", true)) {
			kindLayout.setVisibility(View.VISIBLE);
			kindLayout.setOnClickListener(view -> {
				String[] options = new String[]{
						this.getString(R.string.ns_breakdown_all),
						this.getString(R.string.ns_participation_benefits),
						this.getString(R.string.ns_purchase_benefits)
				};

				if (useSystemDialog) {
					new AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
							.setTitle(this.getString(R.string.ns_benefits))
							.setSingleChoiceItems(options,
									Arrays.asList(options).indexOf(this.benefitsKindView.getText().toString()),
									(dialog, i) -> this.onBenefitsKindSelected(options, dialog, i))
							.show();
				} else {
					new OptionDialog(this,
							this.getString(R.string.ns_benefits),
							options,
							this.benefitsKindView.getText().toString(),
							this::onBenefitsKindChanged)
							.show();
				}
			});
		} else {
			kindLayout.setVisibility(View.GONE);
		}

		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

		this.adapter = new BenefitsAdapter();
		this.recyclerView.setAdapter(this.adapter);

		// The first request uses the period text from the layout; if it matches no option,
		// updatePeriod leaves the start date at today, so the range covers a single day.
		updatePeriod(this.periodView.getText().toString());
	}

	private void onPeriodChanged(String period) {
		this.periodView.setText(period);
		this.updatePeriod(period);
	}

	private void onPeriodSelected(String[] options, DialogInterface dialog, int i) {
		String period = options[i];
		this.periodView.setText(period);
		this.updatePeriod(period);
		// A single-choice AlertDialog stays open after a tap, so it is dismissed here once the new
		// period has been applied.
		dialog.dismiss();
	}

	/**
	 * Builds the range from today back by the chosen period and both requests the list and updates
	 * the term label. Calendar.add clamps the day of the month, so going back one month from the
	 * 31st lands on the last day of a shorter month.
	 */
	public final void updatePeriod(String period) {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);

		Calendar c = Calendar.getInstance();
		if (period.equals(this.getString(R.string.ns_recently_week1))) {
			// Adding -1 to WEEK_OF_MONTH moves the date back seven days.
			c.add(Calendar.WEEK_OF_MONTH, -1);
		} else if (period.equals(this.getString(R.string.ns_recently_month1))) {
			c.add(Calendar.MONTH, -1);
		} else if (period.equals(this.getString(R.string.ns_recently_month3))) {
			c.add(Calendar.MONTH, -3);
		}

		// The server receives compact yyyyMMdd dates, while the label below shows the same two
		// instants as yyyy-MM-dd.
		this.requestRewardList(df.format(c.getTime()), df.format(now));

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
		String sdt = f.format(c.getTime());
		String edt = f.format(now);

		this.termView.setText(String.format("%s : %s ~ %s", this.getString(R.string.ns_term), sdt, edt));
	}

	private void onBenefitsKindSelected(String[] options, DialogInterface dialog, int i) {
		String type = options[i];
		this.benefitsKindView.setText(type);
		// Changing the kind reruns the request with the period currently shown, so both filters
		// are sent together.
		this.updatePeriod(this.periodView.getText().toString());
		dialog.dismiss();
	}

	private void onBenefitsKindChanged(String type) {
		this.benefitsKindView.setText(type);
		this.updatePeriod(this.periodView.getText().toString());
	}

	/**
	 * Maps the kind label to rewardType: "all" gives 0, participation gives 1, and any other text,
	 * including a label matching no option, gives 2.
	 */
	public final void requestRewardList(String from, String to) {
		String benefitsKind = this.benefitsKindView.getText().toString();
		int rewardType = 0;
		if (benefitsKind.equals(this.getString(R.string.ns_breakdown_all))) {
			rewardType = 0;
		} else {
			if (benefitsKind.equals(this.getString(R.string.ns_participation_benefits))) {
				rewardType = 1;
			} else {
				rewardType = 2;
			}
		}

		SharedPreferences prefs = getSharedPreferences(ApiConstants.PREFS_NAME, Context.MODE_PRIVATE);
        ApiClient request = new ApiClient(prefs);
        ResponseListener callback = this::updateRewardList;
        // The request fields and parameters must all be set before execute, since that call sends
        // the request.
        request.requestUrl = request.baseUrl + ApiConstants.REWARD_LIST_PATH;
        request.httpMethod = "GET";
        request.callback = callback;
        request.params.put("userid", request.userId);
        request.params.put("mkey", request.mKey);
        request.params.put("mckey", request.mcKey);
        // 전체 내역(0)일 때는 rewardtype을 보내지 않는다
        if (rewardType != 0) {
            request.params.put("rewardtype", rewardType);
        }
        request.params.put("sdate", from);
        request.params.put("edate", to);
        request.execute();
	}

	/**
	 * Response callback for the list request; any failure or empty result hides the list and shows
	 * the no-benefits message instead.
	 */
	private void updateRewardList(boolean isSuccess, Object obj, String response) {
		if (!isSuccess) {
			Logger.logError("BenefitsReceivedActivity", "getRewardList error obj : " + obj);
			this.noReceiveBenefitsView.setVisibility(View.VISIBLE);
			this.recyclerView.setVisibility(View.GONE);
			return;
		}

		// The new list is built before parsing; if the reply is empty or fails to parse, the
		// adapter keeps its previous rows, but they stay hidden.
		this.rewardList = new ArrayList<>();
		try {
			JSONObject json =
					new JSONObject(obj.toString());
			JSONArray resList = json.optJSONArray("reward");
			// A missing "reward" key and an empty array are handled the same way.
			if (resList == null || resList.length() <= 0) {
				this.noReceiveBenefitsView.setVisibility(View.VISIBLE);
				this.recyclerView.setVisibility(View.GONE);
				return;
			}

			RewardItem item;
			JSONObject jobj;

			for (int i = 0; i < resList.length(); i++) {
				jobj = resList.getJSONObject(i);
				item = new RewardItem();
				// Absent fields fall back to -1 for ids, 0 for the price and an empty string for
				// text, so one incomplete entry does not stop the loop.
				item.campaignId = jobj.optInt("campid", -1);
				item.name = jobj.optString("name", "");
				item.rewardPrice = jobj.optDouble("rewardprice", 0);
				item.rewardMark = jobj.optString("rewardmark", "");
				item.rewardDate = jobj.optString("rewarddate", "");
				item.bm = jobj.optInt("bm", -1);
				this.rewardList.add(item);
			}

			// The adapter receives the same list object held in rewardList, not a copy.
			this.adapter.rewards = this.rewardList;
			this.adapter.notifyDataSetChanged();
			this.noReceiveBenefitsView.setVisibility(View.GONE);
			this.recyclerView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			this.noReceiveBenefitsView.setVisibility(View.VISIBLE);
			this.recyclerView.setVisibility(View.GONE);
		}
	}

}
