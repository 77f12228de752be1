/*
 * Feeds a RecyclerView with one header row, the campaign rows and an optional footer row, keeping
 * several campaign lists in step. setData stores the regular, house and banner lists. sortByType
 * orders the regular campaigns and slots the house campaigns in by rank to form allCampaigns.
 * rebuildTypeChips derives the filter chips from that list, and setFilterType picks the
 * visibleCampaigns shown in rows 1..n. The header binds the sort and chip controls, the benefits
 * total and the banner pager, while each campaign row binds an image, a price and a CTA button
 * whose label and action depend on recommendation and join state held by the CampaignPresenter.
 */
package com.mitetix.nstation.ui.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mitetix.nstation.NStation
import com.mitetix.nstation.R
import com.mitetix.nstation.common.ActionCallback
import com.mitetix.nstation.common.CampaignFilterType
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.CampaignRowHolder
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.model.CampImage
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.ui.activity.DetailActivity
import com.mitetix.nstation.ui.activity.WebViewActivity
import com.mitetix.nstation.ui.control.IndicatorAlignListener
import com.mitetix.nstation.ui.control.SelectedIndicatorResizer
import java.text.DecimalFormat
import java.util.Locale

/**
 * 캠페인 목록 어댑터
 *
 * RecyclerView.Adapter 하위클래스
 */
class CampaignListAdapter(
    private val context: Context,
    private val campaignManager: CampaignPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType; the header uses the literal 0, which none of
     * these equals.
     */
    private val VIEW_TYPE_ITEM = 1
    private val VIEW_TYPE_CPS = 2
    private val VIEW_TYPE_FOOTER = 3

    /**
     * Sorted list of regular and house campaigns that the filters select from; sortByType clears
     * and refills it but never replaces it, so a visibleCampaigns that refers to it follows each
     * re-sort.
     */
    private val allCampaigns : ArrayList<Campaign> = arrayListOf()
    /**
     * The regular campaigns as passed to setData, held by reference, so sortByType sorts the
     * caller's list in place.
     */
    private var sortableCampaigns : ArrayList<Campaign> = arrayListOf()
    /**
     * Campaigns with a fixed place: each is put at index orderSeq - 1 of allCampaigns, whatever
     * the sort.
     */
    private var houseCampaigns : ArrayList<Campaign> = arrayListOf()
    /**
     * Backs rows 1..n; for the ENTIRE filter it is the allCampaigns object itself, for other
     * filters a new filtered list.
     */
    private var visibleCampaigns : ArrayList<Campaign> = arrayListOf()

    /**
     * Campaigns for the header's banner pager; an empty list hides the pager and its indicator.
     */
    internal var bannerCampaigns : ArrayList<Campaign> = arrayListOf()

    /**
     * Campaign ids whose row impression was already requested; never cleared, so each id is sent
     * at most once per adapter, and an id is added before its request, so a failed request is not
     * repeated.
     */
    private val sentImpressionIds = arrayListOf<Int>()
    internal val bannerImpressionIds = arrayListOf<Int>()
    /**
     * A single listener instance, so the header bind can remove it before adding it again.
     */
    private val bannerPageListener = AdPageChangeListener(this)

    /**
     * Filter types present in allCampaigns, always in the order VISIT, JOIN, QUICK_JOIN,
     * SUBSCRIBE_SNS.
     */
    private var typeList = arrayListOf<CampaignFilterType>()
    /**
     * The header holder bound most recently.
     */
    internal var headerHolder : BenefitsViewHolder? = null
    /**
     * The chip filter, kept across setData calls and reapplied on tab 0.
     */
    private var selectedType : CampaignFilterType = CampaignFilterType.ENTIRE
    /**
     * Read only when the header is bound; setting these does not notify the adapter.
     */
    var benefitsTotal : Double = 0.0
    var benefitsUnit : String = ""

    /**
     * These four options are read from SharedPreferences once, here, so later changes to them are
     * not seen by an existing adapter.
     */
    private val displayType = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_LIST_DISPLAY_TYPE", NStation.TYPE_LIST_NATIVE) // 리스트영역 디자인 타입
    private val showFooter = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getBoolean("PREFER_FOOTER_VISIBILITY", true)   // 푸터 표시 여부

    private val ctaIcon = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_APP_ICON", 0) // CTA버튼 아이콘
    private val categoryVisible = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getBoolean("PREFER_CATEGORY_VISIBILITY", true)    // 카테고리 표시여부

    /**
     * The sort state is the label text itself; onSortClick and compareCampaigns compare it with
     * the three sort strings.
     */
    private var sortType = context.getString(R.string.ns_sort_init)


    /**
     * Chip click handler: the tapped type is applied at once.
     */
    private fun selectItemType(type : CampaignFilterType) {
        setFilterType(type)
    }

    private fun onSortClick(viewHolder: BenefitsViewHolder, view : View) {
        // Cycles the label init → high → low → init and keeps the new label in sortType.
        val currentSort = viewHolder.tvSort.text
        sortType = if(currentSort == context.getString(R.string.ns_sort_init)) {
            context.getString(R.string.ns_sort_high).apply {
                viewHolder.tvSort.text = this
            }
        }else if(currentSort == context.getString(R.string.ns_sort_high)) {
            context.getString(R.string.ns_sort_low).apply {
                viewHolder.tvSort.text = this
            }
        }else {
            context.getString(R.string.ns_sort_init).apply {
                viewHolder.tvSort.text = this
            }
        }

        // Re-sorts and then refilters, because filtered lists are built from allCampaigns; tabs
        // other than 0 always show the whole list.
        sortByType(sortType)
        val filterType = if(tabIndex == 0) {
            viewHolder.chipSrv.chipButtonType
        }else
            CampaignFilterType.ENTIRE

        setFilterType(filterType)
        notifyItemRangeChanged(1, visibleCampaigns.size-1)
    }

    private fun openRewardList(adapter: CampaignListAdapter, view : View) {
        // Opens the received-rewards page: the URL is the campaign base URI from NStationUtils
        // with reward-list.html appended, logged before it goes into the intent.
        val intent = Intent(adapter.context, WebViewActivity::class.java)
        intent.putExtra("title", adapter.context.getString(R.string.ns_benefits_received))
        intent.putExtra("lurl", NStationUtils.buildCampaignUri(adapter.context)
            .appendPath("reward-list.html").build().toString().apply {
                Logger.logDebug("Util",this)
            })
        adapter.context.startActivity(intent)
    }

    private fun dismissDialog(dialog : BottomSheetDialog, view : View){
        dialog.dismiss()
    }

    /**
     * 16 dp in pixels, rounded to nearest: at density 2.0, 16 × 2 + 0.5 = 32.5, which truncates to
     * 32 px. System metrics are used, not the context's.
     */
    private val selectedDotSize = (16 * Resources.getSystem().displayMetrics.density + 0.5f).toInt() // px 단위
    /**
     * Builds the highlighter view of the banner indicator, a square of selectedDotSize in a
     * FrameLayout.
     */
    private fun createSelectedDot(adapter: CampaignListAdapter, it : FrameLayout) : View {
        return View(adapter.context).apply {
            this.layoutParams = FrameLayout.LayoutParams(selectedDotSize, selectedDotSize)
            this.background = ContextCompat.getDrawable(adapter.context, R.drawable.selected_dot)
        }
    }

    private val unSelectedDotSize = (16 * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    /**
     * Builds the dot for each page; same size as the highlighter but at 40% opacity.
     */
    private fun createUnselectedDot(adapter: CampaignListAdapter, it : LinearLayout) : View {
        return View(adapter.context).apply {
            this.layoutParams = LinearLayout.LayoutParams(unSelectedDotSize, unSelectedDotSize)
            this.background = ContextCompat.getDrawable(adapter.context, R.drawable.default_dot)
            this.alpha = 0.4f  // 투명도 0.4 적용
        }
    }

    /**
     * Forwards pager scroll progress so the indicator can move the highlighter between dots.
     */
    private fun onIndicatorProgress(viewHolder: BenefitsViewHolder, position : Int, positionOffset : Float) {
        viewHolder.cspiBanner.onIndicatorProgress(position, positionOffset)
    }

    private fun onCampaignClick(campaign: Campaign, adapter: CampaignListAdapter, campParcelable: Campaign2, viewHolder: NativeAdViewHolder, view : View) {
        // A detailPage of 1 opens DetailActivity with the Campaign2 copy; any other value hands
        // the join to the presenter.
        if(campaign.detailPage == 1){
            val intent = Intent(adapter.context, DetailActivity::class.java)
            intent.putExtra("INTENT_CAMP_PARCELABLE", campParcelable)
            adapter.context.startActivity(intent)
        }
        else{
            // The callbacks are registered before onJoinClick so that its result rebinds this
            // holder's button.
            campaignManager.actionCallback = ActionCallback {
                adapter.bindParticipation(viewHolder, campParcelable)
            }
            // The presenter holds one actionCallback and one campaignRow, so each click replaces
            // the callbacks of the previously clicked row with those for this holder.
            campaignManager.campaignRow = CampaignRowHolder { _ : Int, nstKey : String -> adapter.bindAccumulate(viewHolder, campParcelable, nstKey) }
            campaignManager.onJoinClick(campParcelable)
        }
    }

    private fun onParticipateClick(adapter: CampaignListAdapter, campParcelable: Campaign2, viewHolder: NativeAdViewHolder, view : View) {
        // Registers the callback that turns this row's button into the accumulate state, then has
        // the presenter show its launch dialog; context must be an Activity for the cast.
        val callback = CampaignRowHolder { _ : Int, nstKey : String ->
            adapter.bindAccumulate(viewHolder, campParcelable, nstKey)
        }

        adapter.campaignManager.campaignRow = callback
        adapter.campaignManager.showLaunchDialog(campParcelable, adapter.context as Activity)
    }

    private fun onAccumulateClick(adapter: CampaignListAdapter, campParcelable: Campaign2, nstKey : String, view : View) {
        // Asks the presenter for the reward of this campaign with the key given to bindAccumulate.
        adapter.campaignManager.requestReward(campParcelable.campId, nstKey)
    }

    // 추천 캠페인은 항상 앞쪽에 배치
    private fun compareCampaigns(sortType : String, adapter: CampaignListAdapter, a: Campaign, b: Campaign): Int {
        // Keys in order: recommended (convFlag 1) first, then for the init sort native image first
        // unless icon display, then orderSeq ascending; price sorts ignore image and rank. Each
        // campaign needs at least one ctvs entry even for price sorts, since a null from getOrNull
        // fails the cast.
        val rankA = a.orderSeq
        val rankB = b.orderSeq

        val priceA = a.rewardPrice
        val priceB = b.rewardPrice

        val recA = a.convFlag  // recommended
        val recB = b.convFlag

        val thumbnailA = (a.ctvs.getOrNull(0) as CampImage).nativeUrl
        val thumbnailB = (b.ctvs.getOrNull(0) as CampImage).nativeUrl

        // Applies only when exactly one is recommended: recA 1, recB 0 gives 0 compareTo 1 = -1,
        // so a comes first. Two recommended campaigns fall through to the other keys.
        if((recA == 1 && recB != 1) || (recA != 1 && recB == 1)) {
            return recB compareTo recA
        }

        // 초기정렬
        if(sortType == adapter.context.getString(R.string.ns_sort_init)) {
            if(adapter.displayType != NStation.TYPE_LIST_ICON){ // 아이콘형에서는 이미지 유무 정렬 제외
                // An empty string compares below a non-empty one, so thumbnailB compareTo thumbnailA
                // puts the campaign that has a native image first. nativeUrl must be non-null
                // on this path.
                if(thumbnailA!!.count() > 0 && thumbnailB!!.count() == 0)
                    return (thumbnailB compareTo thumbnailA)
                if(thumbnailA.count() == 0 && thumbnailB!!.count() > 0)
                    return (thumbnailB compareTo thumbnailA)
            }
            // Equal image state, or icon display: lower orderSeq first, so 2 comes before 5.
            return (rankA compareTo rankB)

        }else { //가격별 정렬 ( 높은가격, 낮은가격별)
            if(sortType == adapter.context.getString(R.string.ns_sort_low)) { // 낮은순
                // Ascending price: 100 before 300.
                return (priceA compareTo priceB)
            }else {  //높은순
                // Descending price: 300 before 100.
                return (priceB compareTo priceA)
            }
        }
    }

    /**
     * Ascending orderSeq, used on house campaigns so they are inserted front to back.
     */
    private fun compareByRank(a: Campaign, b: Campaign): Int {
        return (a.orderSeq compareTo b.orderSeq)
    }

    /**
     * These bmId groups drive both the chips and the filters; a bmId in no group, such as 4,
     * appears only under ENTIRE.
     */
    private fun isVisitType(campaign: Campaign): Boolean {
        return campaign.bmId == 7 || campaign.bmId == 8 || campaign.bmId == 6
    }

    private fun isJoinType(campaign: Campaign) : Boolean {
        return campaign.bmId == 1
    }

    private fun isQuickJoinType(campaign: Campaign) : Boolean {
        return campaign.bmId == 2 || campaign.bmId == 3
    }

    private fun isSubscribeSnsType(campaign: Campaign) : Boolean{
        return campaign.bmId == 5
    }

    /**
     * Called by setData after sortByType, so it scans the freshly combined list.
     */
    fun rebuildTypeChips() {
        val newTypeList = arrayListOf<CampaignFilterType>()
        // Below API N typeList stays empty. The chips offer the types of the whole list, whatever
        // filter is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(allCampaigns.any(::isVisitType))
                newTypeList.add(CampaignFilterType.VISIT)

            if(allCampaigns.any(::isJoinType))
                newTypeList.add(CampaignFilterType.JOIN)

            if(allCampaigns.any(::isQuickJoinType))
                newTypeList.add(CampaignFilterType.QUICK_JOIN)

            if(allCampaigns.any(::isSubscribeSnsType))
                newTypeList.add(CampaignFilterType.SUBSCRIBE_SNS)
        }

        typeList = newTypeList
    }

    fun sendImpression(campaign: Campaign) {
        val preferences = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        // A new ApiClient is made per call; the request names the campaign and the ctvId of its
        // first creative, so ctvs must not be empty. The result only goes to logImpressionFailure.
        ApiClient(preferences)
            .requestImpression(campaign.campId, campaign.ctvs[0].ctvId) { success: Boolean, code: Any, msg: String -> logImpressionFailure(success, code, msg) }
    }

    /**
     * Logs failures with the returned code; msg and successful results are ignored.
     */
    private fun logImpressionFailure(success: Boolean, code: Any, msg: String) {
        if (!success) {
            Logger.logError("NStationFragment", "getImp error : $code")
        }
    }

    override fun getItemCount(): Int {
        // Header plus rows plus optional footer: 5 campaigns give 7 items with the footer and 6
        // without.
        return if (showFooter) (visibleCampaigns.size+1)+1 else visibleCampaigns.size+1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }

        // Rows are shifted by one for the header; the footer sits at index visibleCampaigns.size,
        // right after the last campaign.
        val index = position - 1
        if (showFooter && index == visibleCampaigns.size) {
            return VIEW_TYPE_FOOTER // 푸터 타입 반환
        }

        // bmId 4 rows get the CPS layout.
        return if(visibleCampaigns[index].bmId == 4) { //cps 캠페인
            VIEW_TYPE_CPS
        }else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // CPS and regular rows share NativeAdViewHolder with different layouts; the binding reads
        // tvPoint and ivCta only for non-CPS rows.
        return when (viewType) {
            VIEW_TYPE_FOOTER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.footer_campaign, parent, false)
                EmptyViewHolder(view)
            }

            VIEW_TYPE_CPS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_campaign_cps, parent, false) // CPS 타입 아이템 레이아웃
                NativeAdViewHolder(view)
            }

            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_header, parent, false)
                BenefitsViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_campaign, parent, false)
                NativeAdViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows take no data.
        if(holder is EmptyViewHolder)
            return

        if(holder is BenefitsViewHolder) {
            // Header branch: the sort, chips, benefits and banner are all rebound on every header
            // bind.
            headerHolder = holder

            // 카테고리 표시여부
            if(categoryVisible){
                holder.chipSrv.visibility = if(tabIndex == 0) View.VISIBLE else View.GONE
                holder.chipSrv.setChipSelected(selectedType)
                holder.chipSrv.setOnChipButtonClick {
                    selectItemType(it)
                }

                // setChipVisibility is called for zero or for two or more types, but not for
                // exactly one.
                if(typeList.size != 1)
                    holder.chipSrv.setChipVisibility(typeList)
            }else
                holder.chipSrv.visibility = View.GONE

            // The label shows the order the list is sorted in; setData keeps the chosen one.
            holder.tvSort.text = sortType

            // Each bind sets a new click listener, which replaces the previous one on the same
            // view.
            holder.llSort.setOnClickListener {
                onSortClick(holder, it)
            }

            holder.llBenefitsReceived.setOnClickListener {
                openRewardList(this@CampaignListAdapter, it)
            }

            // 혜택 영역 표시 타입 처리
            lateinit var tvPopupCoinsValue : TextView
            // The benefits display option is read three times in this bind; LIST_TOP shows the
            // inline area and any other value hides it.
            when(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_BENEFITS_DISPLAY_TYPE", NStation.TYPE_BENEFITS_DISPLAY_POPUP)) {
                NStation.TYPE_BENEFITS_DISPLAY_LIST_TOP -> holder.clCanReceiveBenefits.visibility = View.VISIBLE
                else-> holder.clCanReceiveBenefits.visibility = View.GONE
            }

            // With the popup option, a new bottom sheet is built and shown on every header bind;
            // tvPopupCoinsValue is set only here, and the read below works because it checks the
            // same preference.
            when(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_BENEFITS_DISPLAY_TYPE", NStation.TYPE_BENEFITS_DISPLAY_POPUP)) {
                NStation.TYPE_BENEFITS_DISPLAY_POPUP->{
                    val bottomSheetDialog = BottomSheetDialog(context, R.style.ShoppingList_BottomSheetDialog)
                    bottomSheetDialog.setContentView(R.layout.dialog_can_receive_benefits)
                    tvPopupCoinsValue = bottomSheetDialog.findViewById(R.id.tv_popup_coins_value)!!
                    val ivClose = bottomSheetDialog.findViewById<View>(R.id.iv_close)!!
                    ivClose.setOnClickListener { view -> dismissDialog(bottomSheetDialog, view) }

                    bottomSheetDialog.show()
                }
            }
            // Decimal places come from PREFER_PRICE_DECIMAL, -1 when unset; the text becomes
            // "<total> <unit>".
            val point = NStationUtils.formatNumber(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_PRICE_DECIMAL", -1), benefitsTotal)

            if(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_BENEFITS_DISPLAY_TYPE", NStation.TYPE_BENEFITS_DISPLAY_POPUP) == NStation.TYPE_BENEFITS_DISPLAY_POPUP)
                tvPopupCoinsValue.text = String.format(Locale.KOREA, "%s %s", point, benefitsUnit)
            else
                holder.tvCoinsValue.text = String.format(Locale.KOREA, "%s %s", point, benefitsUnit)

            if(bannerCampaigns.isNotEmpty()) {
                holder.lvpBanner.visibility = View.VISIBLE
                holder.cspiBanner.visibility = View.VISIBLE
                // A fresh pager adapter is set on each bind.
                holder.lvpBanner.adapter = Campaign2Adapter(context, bannerCampaigns, campaignManager)

                // Only the first banner's impression is sent here, once per id through
                // bannerImpressionIds.
                if(!bannerImpressionIds.contains(bannerCampaigns[0].campId)) {
                    bannerImpressionIds.add(bannerCampaigns[0].campId)
                    sendImpression(bannerCampaigns[0])
                }
                // One listener however often the header is bound.
                holder.lvpBanner.removeOnPageChangeListener(bannerPageListener)
                holder.lvpBanner.addOnPageChangeListener(bannerPageListener)

                // The delegates set here build the dots created below.
                holder.cspiBanner.setHighlighterViewDelegate { createSelectedDot(this, it) }
                holder.cspiBanner.setUnselectedViewDelegate { createUnselectedDot(this, it) }
                holder.lvpBanner.onIndicatorProgress = {pos, prog -> onIndicatorProgress(holder, pos, prog) }

                // 인디케이터 점 구성
                val indicator = holder.cspiBanner
                // Old dots are removed first so rebinding does not duplicate them; one dot is
                // added per indicator count, and all but the first get indicatorSpacing as left
                // margin.
                val indicatorCount = holder.lvpBanner.getIndicatorCount()
                indicator.llUnselectedIndicators.removeAllViews()
                indicator.flSelectedIndicatorContainer.removeAllViews()
                for (i in 0 until indicatorCount) {
                    val dot = indicator.unselectedViewDelegate?.invoke(indicator.llUnselectedIndicators)
                    if (dot != null)
                        indicator.llUnselectedIndicators.addView(dot)

                    // 첫 점 이후에는 간격 적용
                    if (i != 0 && dot != null) {
                        val params = dot.layoutParams as? ViewGroup.MarginLayoutParams
                        params?.setMargins(indicator.indicatorSpacing, 0, 0, 0)
                        dot.layoutParams = params
                    }
                }
                // The highlighter sits in its own container above the dots.
                val selectedView = indicator.highlighterViewDelegate?.invoke(indicator.flSelectedIndicatorContainer)
                indicator.highlighterView = selectedView
                if (selectedView != null)
                    indicator.flSelectedIndicatorContainer.addView(selectedView)

                indicator.highlighterView?.let {
                    // Once layout is known, these listeners align the highlighter with the dots
                    // and size it.
                    it.viewTreeObserver.addOnGlobalLayoutListener(IndicatorAlignListener(it, indicator))
                }
                val unselectedContainer = indicator.llUnselectedIndicators
                unselectedContainer.viewTreeObserver.addOnGlobalLayoutListener(SelectedIndicatorResizer(unselectedContainer, indicator))

            }else {
                holder.lvpBanner.visibility = View.GONE
                holder.cspiBanner.visibility = View.GONE
            }
        }else {
            //섹션상관x 전체 리스트 idx
            val index = position - 1
            val viewHolder = holder as NativeAdViewHolder

            // The impression is sent the first time a campaign id is bound.
            val campaign = visibleCampaigns[index]
            if(!sentImpressionIds.contains(campaign.campId)) {
                sentImpressionIds.add(campaign.campId)
                sendImpression(campaign)
            }

            // bmId 4 always uses the icon layout, whatever displayType is.
            if(visibleCampaigns[index].bmId == 4 || displayType != NStation.TYPE_LIST_NATIVE) { // cps 형이거나 네이티브형이 아니면 아이콘형
                viewHolder.llNative.visibility = View.GONE
                viewHolder.ivIcon.visibility = View.VISIBLE
                Glide.with(context).load(campaign.ctvs[0].iconUrl).apply(RequestOptions().transform(RoundedCorners(20))).into(viewHolder.ivIcon)
            }
            else { // native 형
                val nativeImage = campaign.ctvs[0].nativeUrl
                // On the native path nativeUrl must be non-null; an empty value falls back to
                // the icon layout.
                if(nativeImage!!.isEmpty()) { // 네이티브 이미지 없는 경우 아이콘형
                    viewHolder.llNative.visibility = View.GONE
                    viewHolder.ivIcon.visibility = View.VISIBLE
                    Glide.with(context).load(campaign.ctvs[0].iconUrl).apply(RequestOptions().transform(RoundedCorners(20))).into(viewHolder.ivIcon)
                } else {
                    viewHolder.llNative.visibility = View.VISIBLE
                    Glide.with(context).load(campaign.ctvs[0].nativeUrl).into(ImageTarget(viewHolder))
                    viewHolder.ivIcon.visibility = View.GONE
                }
            }

            viewHolder.tvName.text = campaign.name
            // 통화 금액 소숫점 제어
            val format = when(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_PRICE_DECIMAL", -1)) {
                0-> DecimalFormat("###,###")
                1-> DecimalFormat("###,###.#")
                2-> DecimalFormat("###,###.##")
                else -> DecimalFormat("###,###")
            }
            val price = format.format(campaign.rewardPrice)
            // Reward text is the formatted price, a space, then priceMark.
            val rewardText = String.format(Locale.KOREA, "%s %s", price, campaign.priceMark)


            // CPS row: the sub line shows cpsDcPrice with the ns_won string appended without a
            // space, and the button shows the reward amount.
            if(visibleCampaigns[index].bmId == 4) {    //cps 형
                val cpsPrice = format.format(campaign.cpsDcPrice)
                val excessText = String.format(Locale.KOREA, "%s%s", cpsPrice, context.getString(R.string.ns_won))
                viewHolder.tvSubName.text = excessText  //구매가격

                viewHolder.tvRewardButton.text = rewardText  // 적립보상
            } else {
                // Other rows: rewardDesc must be non-null and is rendered as HTML; the point line
                // gets a leading plus, e.g. "+1,500 " followed by priceMark.
                viewHolder.tvSubName.text = HtmlCompat.fromHtml(campaign.rewardDesc!!, 0)
                val belowText = String.format(Locale.KOREA, "+%s", rewardText)
                viewHolder.tvPoint!!.text = belowText

                // ctaIcon is a drawable resource id from preferences; 0, the unset default, hides
                // the icon.
                if(ctaIcon > 0) {
                    viewHolder.ivCta!!.visibility = View.VISIBLE
                    viewHolder.ivCta!!.setImageResource(ctaIcon)
                }else
                    viewHolder.ivCta!!.visibility = View.GONE
            }

            // Joined ids are read from the presenter at bind time.
            val joinedIds = campaignManager.joinedIds
            // Parcelable copy passed on to the detail screen, the presenter's dialogs and reward
            // requests.
            val campParcelable = Campaign2(campaign.adType, campaign.rewardType, campaign.campId, campaign.bmId, campaign.bmCheck, campaign.name, campaign.campaignPackage, campaign.joinDesc, campaign.rewardDesc, campaign.cta, campaign.rewardPrice, campaign.priceMark, campaign.nstKey, campaign.convFlag, campaign.ctvs, campaign.browserType, campaign.retentionSec, campaign.retentionType)

            // Recommended campaigns get the accumulate button directly and return early, skipping
            // the cta text and detail click binding.
            if(campaign.convFlag == 1) {
                bindAccumulate(viewHolder, campParcelable, campaign.nstKey)
                return
            }else if(joinedIds.contains(campaign.campId)) {
                // Joined campaigns show the participation-check button.
                bindParticipation(viewHolder, campParcelable)
            }
            else {
                // CPS rows keep the reward amount on the button instead of the cta text.
                if(campaign.bmId != 4)
                    viewHolder.tvRewardButton.text = campaign.cta
                viewHolder.cvCta.setOnClickListener {onCampaignClick(campaign, this, campParcelable, viewHolder, it)}
            }
        }
    }

    private fun bindParticipation(viewHolder: NativeAdViewHolder, campParcelable: Campaign2) {
        // Post-join button state: tapping goes to onParticipateClick and the launch dialog; also
        // reached through the presenter's actionCallback.
        viewHolder.tvRewardButton.setText(R.string.ns_participation_check)
        viewHolder.cvCta.setOnClickListener {onParticipateClick(this, campParcelable, viewHolder, it)}// 1. 참여하기
    }

    private fun bindAccumulate(viewHolder: NativeAdViewHolder, campParcelable: Campaign2, nstKey : String) {
        // Reward button state for the given nstKey; also reached through the presenter's
        // campaignRow callback.
        viewHolder.tvRewardButton.setText(R.string.ns_accumulate)
        viewHolder.cvCta.setOnClickListener {onAccumulateClick(this, campParcelable,nstKey, it)}
    }

    fun setFilterType(type : CampaignFilterType) {
        // Rebuilds visibleCampaigns from allCampaigns for the type; a filter type not listed below
        // leaves the list empty.
        selectedType = type

        var newListItems = arrayListOf<Campaign>()
        when (selectedType) {
            CampaignFilterType.ENTIRE -> {
                newListItems = allCampaigns
            }
            CampaignFilterType.VISIT -> {
                allCampaigns.filterTo(newListItems, ::isVisitType)
            }
            CampaignFilterType.JOIN -> {
                allCampaigns.filterTo(newListItems, ::isJoinType)
            }
            CampaignFilterType.QUICK_JOIN -> {
                allCampaigns.filterTo(newListItems, ::isQuickJoinType)
            }
            CampaignFilterType.SUBSCRIBE_SNS -> {
                allCampaigns.filterTo(newListItems, ::isSubscribeSnsType)
            }
            else -> {}
        }

        val oldSize = visibleCampaigns.size
        visibleCampaigns = newListItems
        // The count can change: rows past the shorter list are removed or inserted.
        notifyItemRangeChanged(1, minOf(oldSize, newListItems.size))
        // Example: 10 rows down to 4 changes positions 1..4 and removes 6 starting at position 5;
        // 3 up to 7 changes 1..3 and inserts 4 starting at position 4.
        if (oldSize > newListItems.size) notifyItemRangeRemoved(newListItems.size + 1, oldSize - newListItems.size)
        else notifyItemRangeInserted(oldSize + 1, newListItems.size - oldSize)
    }

    fun sortByType(sortType : String) {
        // The regular list is sorted, then copied into the same allCampaigns object.
        sortableCampaigns.sortWith { a, b -> compareCampaigns(sortType, this, a, b) }
        allCampaigns.clear()
        allCampaigns.addAll(sortableCampaigns)

        // 하우스 캠페인은 각자의 rank 위치에 삽입
        if(houseCampaigns.isNotEmpty()) {
            // Ascending orderSeq means each insertion lands at orderSeq - 1 and later ones,
            // further back, do not move it; orderSeq must lie between 1 and the current size + 1.
            // Ranks 1 and 4 into 5 regular campaigns go to index 0, then index 3.
            houseCampaigns.sortWith { a, b -> compareByRank(a, b) }

            for(i in 0..<houseCampaigns.size) {
                allCampaigns.add(houseCampaigns[i].orderSeq - 1, houseCampaigns[i])
            }
        }
    }

    /**
     * Tab 0 shows the chips and honours selectedType; any other tab shows the ENTIRE list.
     */
    var tabIndex = 0

    /**
     * Order matters: sort, then chips from the sorted list, then filter, then a full refresh. All
     * three lists are kept by reference, not copied.
     */
    fun setData(list: ArrayList<Campaign>, houseList : ArrayList<Campaign>, bannerList : ArrayList<Campaign>, index : Int) {
        sortableCampaigns = list
        houseCampaigns = houseList
        bannerCampaigns = bannerList

        tabIndex = index
        sortByType(sortType)
        rebuildTypeChips()
        if(tabIndex == 0) {
            setFilterType(selectedType)
        }else
            setFilterType(CampaignFilterType.ENTIRE)

        // The full refresh also rebinds the header, so chips, sort label and banner match the new
        // data.
        notifyDataSetChanged()
    }
}
