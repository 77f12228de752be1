/*
 * Drives a RecyclerView of campaigns laid out as one header row, then the filtered campaigns, then
 * an optional footer row. setData takes the main, house and banner lists. sortItems orders the
 * main list and merges the house entries into allItems at their ranks, then applyFilter copies the
 * chosen type out of allItems into filteredItems. The row methods read only filteredItems, shifted
 * by one for the header. Campaign rows format the reward and set an action whose clicks hand a
 * Campaign2 copy to the CampaignManager, registering callbacks there that rewrite the same row.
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
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.mitetix.nstation.NStation
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignManager
import com.mitetix.nstation.common.ItemType
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.model.CampaignImage
import com.mitetix.nstation.network.ApiRequest
import com.mitetix.nstation.ui.activity.DetailActivity
import com.mitetix.nstation.ui.activity.ListUtils
import com.mitetix.nstation.ui.activity.WebViewActivity
import com.mitetix.nstation.ui.control.SelectedIndicatorLayoutListener
import com.mitetix.nstation.ui.control.UnselectedIndicatorLayoutListener
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * mContext is used to load strings and start activities, and must be an Activity for onJoinClick.
 * cp receives every campaign click and holds the callbacks that rows register.
 */
internal class CampaignAdapter(private val mContext: Context, private val cp: CampaignManager)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are view type codes; the header uses the literal 0, which none of these three take.
     */
    private val viewTypeItem = 1
    private val viewTypeCps = 2
    private val viewTypeFooter = 3
    /**
     * allItems is the sorted main list with house entries merged in. Under the ENTIRE filter,
     * filteredItems is the same list object, so clearing or refilling allItems changes what rows
     * read.
     */
    private val allItems = ArrayList<Campaign>()
    /**
     * sortItems sorts the list handed to setData in place, so the caller's list is reordered too.
     */
    private var sortedItems = ArrayList<Campaign>()
    private var houseItems = ArrayList<Campaign>()
    private var filteredItems = ArrayList<Campaign>()
    private var bannerItems = ArrayList<Campaign>()
    /**
     * These are the ids already sent by a row bind, so scrolling back to a row sends nothing
     * again; banner requests do not use this list.
     */
    private val requestedIds = ArrayList<Int>()
    private var availableActions = ArrayList<ItemType>()
    private var headerHolder: HeaderViewHolder? = null
    private var itemTypeFilter = ItemType.ENTIRE
    private var price: Double = 0.0
    private var unit: String = ""
    private val prefs = mContext.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
    /**
     * These four settings are read once, at construction, so a changed preference shows only in a
     * new adapter.
     */
    private val listDisplayType = prefs.getInt("PREFER_LIST_DISPLAY_TYPE", NStation.TYPE_LIST_NATIVE)
    private val showFooter = prefs.getBoolean("PREFER_FOOTER_VISIBILITY", true)
    private val appIcon = prefs.getInt("PREFER_APP_ICON", 0)
    private val showCategory = prefs.getBoolean("PREFER_CATEGORY_VISIBILITY", true)

    /**
     * Holds one of three sort strings, compared by text in compareCampaigns and in the sort
     * toggle, so ns_sort_init, ns_sort_high and ns_sort_low must differ.
     */
    internal var sortType: String = mContext.getString(R.string.ns_sort_init)
    /**
     * Set by setData; when nonzero it hides the chips and forces the ENTIRE filter on each data
     * load and sort.
     */
    var houseMode = 0
    /**
     * Registered on the banner pager during header binds; only page selection is acted on.
     */
    private val pageListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            // The position indexes bannerItems directly, so the pager's adapter must be built from
            // this same list.
            requestCampaignData(bannerItems[position])
        }
    }

    /**
     * Returns a negative value when c1 goes first. Entries with flag 1 beat all others in every
     * sort. Among the rest, the init sort puts entries with a banner URL first and then orders by
     * rank; the icon layout uses rank alone. The low sort orders by price ascending, and any other
     * sort string by price descending.
     */
    private fun compareCampaigns(sort: String, c1: Campaign, c2: Campaign): Int {
        val rank1 = c1.rank
        val rank2 = c2.rank
        val price1 = c1.price
        val price2 = c2.price
        val flag1 = c1.flag
        val flag2 = c2.flag
        // Both campaigns need a first image. Outside the icon layout under the init sort, each
        // also needs a non-null banner URL, or the cast or the !! below throws.
        val bannerUrl1 = (ListUtils.getItem(c1.images, 0) as CampaignImage).bannerUrl
        val bannerUrl2 = (ListUtils.getItem(c2.images, 0) as CampaignImage).bannerUrl
        // 누적형 상품이 상위에 와야하는 조건
        if (flag1 == 1 && flag2 != 1 || flag1 != 1 && flag2 == 1) {
            // Example: flag1 = 1 and flag2 = 0 give 0.compareTo(1) = -1, so c1 sorts first. When
            // both or neither have flag 1, the sort below decides.
            return flag2.compareTo(flag1)
        }

        return if (sort == mContext.getString(R.string.ns_sort_init)) {
            if (listDisplayType == NStation.TYPE_LIST_ICON) {
                return rank1.compareTo(rank2)
            }
            // Only mixed pairs return here, since an empty string compares below any non-empty one
            // and so the campaign with a banner wins. Pairs with two empty or two set URLs fall
            // through to rank.
            if (bannerUrl1!!.isNotEmpty()) {
                if (bannerUrl2!!.isEmpty()) {
                    return bannerUrl2.compareTo(bannerUrl1)
                }
            }
            if (bannerUrl1.isEmpty()) {
                if (bannerUrl2!!.isNotEmpty()) {
                    return bannerUrl2.compareTo(bannerUrl1)
                }
            }
            rank1.compareTo(rank2)
        } else if (sort == mContext.getString(R.string.ns_sort_low)) {
            price1.compareTo(price2)
        } else {
            price2.compareTo(price1)
        }
    }

    /**
     * Used only to order house entries before sortItems inserts them, so their rank positions are
     * filled from the top down.
     */
    private fun compareByRank(c1: Campaign, c2: Campaign): Int {
        val rank1 = c1.rank
        val rank2 = c2.rank
        return rank1.compareTo(rank2)
    }

    /**
     * These checks map type codes to the chip filters: 6, 7 and 8 are VISIT, 1 is JOIN, 2, 3 and 9
     * are QUICK_JOIN, and 5 is SUBSCRIBE_SNS. Type 4 and any other code appear only under ENTIRE.
     */
    private fun isVisitType(c: Campaign): Boolean {
        val type = c.type
        return type == 7 || type == 8 || type == 6
    }

    private fun isJoinType(c: Campaign): Boolean {
        val type = c.type
        return type == 1
    }

    private fun isQuickJoinType(c: Campaign): Boolean {
        val type = c.type
        return type == 3 || type == 2 || type == 9
    }

    private fun isSnsType(c: Campaign): Boolean {
        val type = c.type
        return type == 5
    }

    /**
     * Callback for ApiRequest.request; it logs the sent object only on failure and ignores the
     * response text.
     */
    private fun logImpressionError(success: Boolean, obj: Any, response: String) {
        if (!success) {
            Logger.error("NStationFragment", "getImp error : $obj")
        }
    }

    /**
     * Turns the row's action into the participation check. Bind uses it for joined ids, and the
     * join callback uses it after startCampaign.
     */
    private fun showParticipationCheck(holder: CampaignViewHolder, campaign: Campaign2) {
        holder.actionText.setText(R.string.ns_participation_check)
        holder.root.setOnClickListener { onJoinClick(campaign, holder) }
    }

    /**
     * Turns the row into the accumulate action for the given url; the participation check passes
     * back its key as that url.
     */
    private fun showAccumulate(holder: CampaignViewHolder, campaign: Campaign2, url: String) {
        holder.actionText.setText(R.string.ns_accumulate)
        holder.root.setOnClickListener { onSnsClick(campaign, url) }
    }

    /**
     * Replaces any accumulate callback an earlier click set on cp, so only the row clicked last is
     * updated when the check ends.
     */
    private fun onJoinClick(campaign: Campaign2, holder: CampaignViewHolder) {
        cp.onAccumulatedCallback = { _, nstKey ->
            showAccumulate(holder, campaign, nstKey)
        }
        // mContext must be an Activity here, or the cast throws.
        cp.checkParticipation(campaign, mContext as Activity)
    }

    private fun onSnsClick(campaign: Campaign2, url: String) {
        cp.accumulate(campaign.campaignId, url)
    }

    private fun createSelectedDot(parent: FrameLayout): View {
        // 16 dp in pixels from the system display density, rounded by adding 0.5 before
        // truncating: a density of 2.75 gives 44.5, so 44.
        val size = (16f * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
        return View(mContext).apply {
            layoutParams = FrameLayout.LayoutParams(size, size)
            background = ContextCompat.getDrawable(mContext, R.drawable.selected_dot)
        }
    }

    /**
     * The same size as the selected dot but at 40% opacity, one per banner page.
     */
    private fun createDefaultDot(parent: LinearLayout): View {
        val size = (16f * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
        return View(mContext).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            background = ContextCompat.getDrawable(mContext, R.drawable.default_dot)
            alpha = 0.4f
        }
    }

    /**
     * Called by the chip view. The choice survives later data loads unless houseMode is nonzero.
     */
    private fun setFilterType(type: ItemType) {
        itemTypeFilter = type
        applyFilter()
    }

    /**
     * Rebuilds filteredItems from allItems for the current filter and sends range notices that
     * account for the header row.
     */
    private fun applyFilter() {
        var temp = ArrayList<Campaign>()
        when (itemTypeFilter) {
            ItemType.ENTIRE -> {
                // No copy is made here, so filteredItems and allItems become one list.
                temp = allItems
            }
            ItemType.VISIT -> {
                for (c in allItems) {
                    if (isVisitType(c)) {
                        temp.add(c)
                    }
                }
            }
            ItemType.JOIN -> {
                for (c in allItems) {
                    if (isJoinType(c)) {
                        temp.add(c)
                    }
                }
            }
            ItemType.QUICK_JOIN -> {
                for (c in allItems) {
                    if (isQuickJoinType(c)) {
                        temp.add(c)
                    }
                }
            }
            ItemType.SUBSCRIBE_SNS -> {
                for (c in allItems) {
                    if (isSnsType(c)) {
                        temp.add(c)
                    }
                }
            }
        }
        val oldSize = filteredItems.size
        filteredItems = temp
        // The range starts at 1 to skip the header row. The count can change: rows past the
        // shorter list are removed or inserted.
        notifyItemRangeChanged(1, minOf(oldSize, temp.size))
        // Example: going from 10 rows to 4 changes positions 1 to 4 and removes 6 rows from
        // position 5. Going from 4 to 10 inserts 6 rows at position 5, and equal sizes insert zero
        // rows.
        if (oldSize > temp.size) notifyItemRangeRemoved(temp.size + 1, oldSize - temp.size)
        else notifyItemRangeInserted(oldSize + 1, temp.size - oldSize)
    }

    /**
     * Collects each chip type that at least one campaign in allItems has, in the fixed order
     * VISIT, JOIN, QUICK_JOIN, SUBSCRIBE_SNS.
     */
    private fun updateAvailableActions() {
        var temp = ArrayList<ItemType>()

        // Below API N the list stays empty, so no category chips are offered. The chips offer the
        // types of the whole list, whatever filter is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (allItems.any { isVisitType(it) }) {
                temp.add(ItemType.VISIT)
            }
            if (allItems.any { isJoinType(it) }) {
                temp.add(ItemType.JOIN)
            }
            if (allItems.any { isQuickJoinType(it) }) {
                temp.add(ItemType.QUICK_JOIN)
            }
            if (allItems.any { isSnsType(it) }) {
                temp.add(ItemType.SUBSCRIBE_SNS)
            }
        }


        availableActions = temp
    }

    /**
     * Sorts sortedItems in place, copies it into allItems, then inserts each house entry at index
     * rank - 1. Example: sorted A, B, C with house ranks 2 and 4 gives A, H2, B, C and then A, H2,
     * B, H4, C. A rank below 1, or above the current length plus one, throws.
     */
    private fun sortItems(sort: String) {
        sortedItems.sortWith(Comparator { c1, c2 -> compareCampaigns(sort, c1, c2) })
        allItems.clear()
        allItems.addAll(sortedItems)

        if (houseItems.isNotEmpty()) {
            houseItems.sortWith(Comparator { c1, c2 -> compareByRank(c1, c2) })
            houseItems.forEachIndexed { i, houseItem ->
                allItems.add(houseItem.rank - 1, houseItem)
            }
        }
    }

    /**
     * Sends the campaign id and its first image's id, building a new ApiRequest on each call; the
     * first image must be a CampaignImage.
     */
    private fun requestCampaignData(campaign: Campaign) {
        val prefs = mContext.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val apiRequest = ApiRequest(prefs)
        apiRequest.request(campaign.campaignId, (ListUtils.getItem(campaign.images, 0) as CampaignImage).imageId, ::logImpressionError)
    }

    /**
     * One header row, the filtered rows, and a footer row when enabled: 5 campaigns with the
     * footer give 7.
     */
    override fun getItemCount(): Int {
        val size = filteredItems.size + 1
        return if (showFooter) {
            size + 1
        } else {
            size
        }
    }

    /**
     * Row 0 is always the header. With 3 campaigns and the footer, position 4 maps to pos 3 and
     * becomes the footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            // Header
            return 0
        }
        // Decrement position to fix the offset.
        var pos = position.minus(1)

        if (showFooter && pos == filteredItems.size) {
            return viewTypeFooter
        }

        // Type 4 gets the CPS layout; every other type gets the standard item layout.
        if (filteredItems.get(pos).type == 4) {
            return viewTypeCps
        }
        return viewTypeItem
    }

    /**
     * Both campaign layouts share CampaignViewHolder. Its nullable views changeText, iconFrame and
     * iconImage are touched only on the non-CPS path of onBindViewHolder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int): RecyclerView.ViewHolder {
        if (viewType == viewTypeFooter) {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.ns_footer_campaign, parent, false)
            return FooterViewHolder(layout)
        }
        if (viewType == viewTypeCps) {
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.ns_item_campaign_cps, parent, false)
            return CampaignViewHolder(layout)
        }
        if (viewType == 0) {
            var layout = LayoutInflater.from(parent.context).inflate(R.layout.ns_view_header, parent, false)
            return HeaderViewHolder(layout)
        }
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.ns_item_campaign, parent, false)
        return CampaignViewHolder(layout)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int) {
        if (holder is FooterViewHolder) {
            return
        }
        if (holder is HeaderViewHolder) {
            // Each header bind stores the holder and rewires all header listeners, the pager and
            // the dots.
            headerHolder = holder
            if (showCategory) {
                holder.chipView.visibility = if (houseMode == 0) View.VISIBLE else View.GONE
                with(holder) {
                    chipView.setChipSelected(itemTypeFilter)
                    chipView.setOnChipButtonClick { setFilterType(it) }

                    // With exactly one available type the visibility call is skipped, and the chip
                    // view keeps whatever it showed before.
                    if (availableActions.size != 1) {
                        chipView.setChipVisibility(availableActions)
                    }
                }
            } else {
                holder.chipView.visibility = View.GONE
            }

            with(holder) {
                sortText.text = sortType
                // Cycles init, high, low and back to init by comparing the shown text, then
                // resorts, refilters and refreshes the rows.
                sortContainer.setOnClickListener {
                    val currentText = sortText.text
                    this@CampaignAdapter.sortType = when {
                        currentText == mContext.getString(R.string.ns_sort_init) -> {
                            mContext.getString(R.string.ns_sort_high)
                        }
                        currentText == mContext.getString(R.string.ns_sort_high) -> {
                            mContext.getString(R.string.ns_sort_low)
                        }
                        else -> {
                            mContext.getString(R.string.ns_sort_init)
                        }
                    }
                    sortText.text = this@CampaignAdapter.sortType
                    sortItems(this@CampaignAdapter.sortType)
                    // A nonzero houseMode drops any chosen filter back to ENTIRE before
                    // refiltering.
                    if (houseMode != 0) {
                        itemTypeFilter = ItemType.ENTIRE
                    }
                    applyFilter()
                    notifyItemRangeChanged(1, filteredItems.size - 1)
                }

                // Opens the reward list page in WebViewActivity, passing the title and URL as the
                // title and lurl extras.
                benefitsView.setOnClickListener {
                    val intent = Intent(mContext, WebViewActivity::class.java)
                    intent.putExtra("title", mContext.getString(R.string.ns_benefits_received))

                    val uri = NStationUtils.buildApiUri(mContext)
                        .appendPath("reward-list.html")
                        .build()
                    Logger.debug("Util", uri.toString())
                    intent.putExtra("lurl", uri.toString())
                    mContext.startActivity(intent)
                }
            }

            // Read on every header bind, unlike the settings read at construction. Only the
            // list-top mode shows the price line, formatted with the decimal setting.
            val benefitsDisplayType = prefs.getInt("PREFER_BENEFITS_DISPLAY_TYPE", NStation.TYPE_BENEFITS_DISPLAY_POPUP)
            if (benefitsDisplayType == NStation.TYPE_BENEFITS_DISPLAY_LIST_TOP){
                with(holder) {
                    priceContainer.visibility = View.VISIBLE
                    val p = NStationUtils.formatNumber(prefs.getInt("PREFER_PRICE_DECIMAL", -1), price)
                    val priceTemplate = String.format(Locale.KOREA, "%s %s", p, unit)
                    priceText.text = priceTemplate
                }
            } else {
                holder.priceContainer.visibility = View.GONE
            }

            with(holder) {
                if (bannerItems.size <= 0) {
                    bannerPager.visibility = View.GONE
                    indicator.visibility = View.GONE
                } else {
                    // Remove listener to prevent invoke twice
                    bannerPager.removeOnPageChangeListener(pageListener)

                    bannerPager.visibility = View.VISIBLE
                    indicator.visibility = View.VISIBLE
                    // Each header bind builds a new pager adapter from bannerItems, the same list
                    // the page listener indexes.
                    bannerPager.adapter = BannerPagerAdapter(mContext, bannerItems, cp)
                    // The first banner's request is sent here on every header bind, because the
                    // listener is attached only afterwards.
                    requestCampaignData(bannerItems.get(0))
                    bannerPager.addOnPageChangeListener(pageListener)
                    indicator.apply {
                        setHighlighterViewDelegate { parent -> createSelectedDot(parent) }
                        setUnselectedViewDelegate { parent -> createDefaultDot(parent) }

                        // Forwards the pager's indicator progress to the indicator.
                        bannerPager.setOnIndicatorProgress { selectingPosition, progress ->
                            indicator.updateProgress(selectingPosition, progress)
                        }

                        // Rebuild the dots: one unselected dot per page plus the moving highlighter
                        val indicatorCount = bannerPager.indicatorCount
                        llUnselectedIndicators.removeAllViews()
                        flSelectedIndicatorContainer.removeAllViews()
                        for (index in 0 until indicatorCount) {
                            val dot = unselectedViewDelegate?.invoke(llUnselectedIndicators)
                            if (dot != null) {
                                llUnselectedIndicators.addView(dot)
                            }
                            // Every dot after the first gets indicatorSpacing as a left margin;
                            // the LinearLayout params from createDefaultDot are margin params, so
                            // the cast succeeds.
                            if (index != 0 && dot != null) {
                                val params = dot.layoutParams as? ViewGroup.MarginLayoutParams
                                params?.setMargins(indicatorSpacing, 0, 0, 0)
                                dot.layoutParams = params
                            }
                        }
                        // The highlighter sits alone in its frame container. Both layout listeners
                        // are added again on each rebuild, with the indicator itself passed in.
                        val selectedView = highlighterViewDelegate?.invoke(flSelectedIndicatorContainer)
                        selectedIndicatorView = selectedView
                        if (selectedView != null) {
                            flSelectedIndicatorContainer.addView(selectedView)
                        }
                        selectedIndicatorView?.let {
                            it.viewTreeObserver.addOnGlobalLayoutListener(SelectedIndicatorLayoutListener(it, this))
                        }
                        llUnselectedIndicators.viewTreeObserver.addOnGlobalLayoutListener(
                            UnselectedIndicatorLayoutListener(llUnselectedIndicators, this))
                    }
                }
            }

            // Header rows end here; everything below binds campaign rows.
            return
        }
        // Decrement position to fix the offset.
        var pos = position.minus(1)
        val vh = holder as CampaignViewHolder
        val campaign = filteredItems.get(pos)
        // A campaign is requested on its first bind only, tracked by id.
        if (!requestedIds.contains(campaign.campaignId)) {
            requestedIds.add(campaign.campaignId)
            requestCampaignData(campaign)
        }
        val ci = ListUtils.getItem(campaign.images, 0) as CampaignImage
        // CPS rows, and any layout other than native, show the icon image with 20-pixel rounded
        // corners. Native rows use the banner in the frame when there is one.
        if (campaign.type == 4 || listDisplayType != NStation.TYPE_LIST_NATIVE) {
            vh.thumbnailFrame.visibility = View.GONE
            vh.thumbnail.visibility = View.VISIBLE
            Glide.with(mContext)
                .load(NStationUtils.addCacheKey(ci.imageUrl))
                .apply(RequestOptions().transform(RoundedCorners(20)))
                .into(vh.thumbnail)
        } else {
            // An empty banner URL falls back to the icon image; a null one throws here.
            if (ci.bannerUrl!!.isEmpty()) {
                vh.thumbnailFrame.visibility = View.GONE
                vh.thumbnail.visibility = View.VISIBLE
                Glide.with(mContext)
                    .load(NStationUtils.addCacheKey(ci.imageUrl))
                    .apply(RequestOptions().transform(RoundedCorners(20)))
                    .into(vh.thumbnail)
            } else {
                vh.thumbnailFrame.visibility = View.VISIBLE
                // The banner loads into a ThumbnailTarget built from the whole holder rather than
                // a single ImageView.
                Glide.with(mContext)
                    .load(NStationUtils.addCacheKey(ci.bannerUrl!!))
                    .into(ThumbnailTarget(vh))
                vh.thumbnail.visibility = View.GONE
            }
        }

        vh.titleText.text = campaign.title
        var decimalFormat: NumberFormat
        val convertedPrice: String
        // The decimal setting gives up to 0, 1 or 2 fraction digits with grouping, so 1234.56
        // becomes 1,235, 1,234.6 or 1,234.56. Any value other than 1 or 2, including the default
        // -1, shows no fraction digits.
        when (prefs.getInt("PREFER_PRICE_DECIMAL", -1)) {
            1 -> {
                decimalFormat = DecimalFormat("###,###.#")
                convertedPrice = decimalFormat.format(campaign.price)
            }
            2 -> {
                decimalFormat = DecimalFormat("###,###.##")
                convertedPrice = decimalFormat.format(campaign.price)
            }
            else -> {
                decimalFormat = DecimalFormat("###,###")
                convertedPrice = decimalFormat.format(campaign.price)
            }
        }
        // Gives the price, then one space, then the unit. The same decimalFormat is reused below
        // for the CPS cost.
        val unitValue = String.format(Locale.KOREA, "%s %s", convertedPrice, campaign.unit)

        // CPS rows show the cost with the won suffix in the price slot and the reward in the
        // action slot, so the button text below is skipped for them.
        if (filteredItems.get(pos).type == 4) {
            val costPrice = String.format(
                Locale.KOREA, "%s%s", decimalFormat.format(campaign.cost),
                mContext.getString(R.string.ns_won))
            vh.priceText.text = costPrice
            vh.actionText.text = unitValue
        } else {
            // Other rows render htmlText as HTML, which must be non-null.
            vh.priceText.text = HtmlCompat.fromHtml(campaign.htmlText!!, HtmlCompat.FROM_HTML_MODE_LEGACY)

            // The reward gets a plus sign in front, or for maxFlag 31 the ns_max label and a
            // space.
            val changeText = if (campaign.maxFlag != 31) {
                String.format(Locale.KOREA, "+%s", unitValue)
            } else {
                String.format(Locale.KOREA, "%s %s", mContext.getString(R.string.ns_max), unitValue)
            }
            vh.changeText!!.text = changeText

            // A positive PREFER_APP_ICON value is used as a drawable resource id.
            if (appIcon > 0) {
                vh.iconFrame!!.visibility = View.VISIBLE
                vh.iconImage!!.setImageResource(appIcon)
            } else {
                vh.iconFrame!!.visibility = View.GONE
            }
        }
        // joinedIds is read on every bind, so a row bound after a join shows the participation
        // check.
        val joinedIds = cp.joinedIds

        // Copies the row's fields into the Campaign2 that clicks pass to cp and DetailActivity;
        // displayType, maxFlag and cost are not among them.
        val campaign2 = Campaign2(
            campaign.seq,
            campaign.ownerId,
            campaign.campaignId,
            campaign.type,
            campaign.state,
            campaign.title,
            campaign.subtitle,
            campaign.description,
            campaign.htmlText,
            campaign.buttonText,
            campaign.price,
            campaign.unit,
            campaign.url,
            campaign.flag,
            campaign.images,
            campaign.extra1,
            campaign.extra2,
            campaign.extra3)

        // The order decides the action: flag 1 shows accumulate, otherwise a joined id shows the
        // participation check, otherwise the campaign's own button. The first two return early and
        // set their own click listener.
        if (campaign.flag == 1) {
            showAccumulate(vh, campaign2, campaign.url)
            return
        }
        if (joinedIds.contains(campaign.campaignId)) {
            showParticipationCheck(vh, campaign2)
            return
        }
        if (filteredItems.get(pos).type != 4) {
            vh.actionText.text = campaign.buttonText
        }

        vh.root.setOnClickListener {
            // displayType 1 opens DetailActivity with the Campaign2 as a parcelable extra; any
            // other value starts the campaign through cp.
            if (campaign.displayType == 1) {
                val intent = Intent(mContext, DetailActivity::class.java)
                intent.putExtra("INTENT_CAMP_PARCELABLE", campaign2)
                mContext.startActivity(intent)
            } else {
                // Both callbacks are set before startCampaign and replace any that an earlier
                // click set on cp.
                cp.onJoinedCallback = {
                    showParticipationCheck(vh, campaign2)
                }
                cp.onAccumulatedCallback = { _, nstKey ->
                    showAccumulate(vh, campaign2, nstKey)
                }
                cp.startCampaign(campaign2)
            }
        }
    }

    /**
     * Takes the three lists by reference, sorts and filters them, recomputes the chip types and
     * refreshes the whole list. Until it runs, only the header and footer rows exist.
     */
    fun setData(
        list: ArrayList<Campaign>,
        houseList: ArrayList<Campaign>,
        bannerList: ArrayList<Campaign>,
        houseModeValue: Int) {

        sortedItems = list
        houseItems = houseList
        bannerItems = bannerList
        houseMode = houseModeValue

        sortItems(sortType)
        // Both branches refilter. A nonzero houseModeValue first resets the filter to ENTIRE,
        // while zero keeps the chosen chip.
        if (houseModeValue == 0) {
            applyFilter()
        } else {
            itemTypeFilter = ItemType.ENTIRE
            applyFilter()
        }
        updateAvailableActions()
        // Follows applyFilter's range notices with a full refresh, which also rebinds the header
        // with the new chips and banners.
        notifyDataSetChanged()
    }
}
