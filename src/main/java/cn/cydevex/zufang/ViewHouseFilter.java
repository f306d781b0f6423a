/*
 * Lets the user edit a house search filter through five groups of radio buttons: rental type,
 * bedroom count, whole-unit price, shared room type and shared price. setFilter must be called
 * before any button is used, because both directions read the filter field. setViewAccordingFilter
 * copies the filter into the groups, and onChechChanged writes each user choice back into it. The
 * isConfig flag keeps the two apart, so checks made while copying do not write back. Rental type
 * also picks the visible panels: the whole-unit and price panels, or the shared panel alone.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHouseFilter;
import cn.cydevex.zufang.ui.MyRadioButtonGroup;

public class ViewHouseFilter extends LinearLayout implements MyRadioButtonGroup.CheckChangedListener{
	private	IHouseFilter filter = null;
	private	MyRadioButtonGroup	rgRentalType = null;
	private	MyRadioButtonGroup	rgRoomnum = null;
	private	MyRadioButtonGroup	rgEntiretyPrice = null;
	private	MyRadioButtonGroup	rgBedroomType = null;
	private	MyRadioButtonGroup	rgSharePrice = null;
	private	View	viewEntiretyFilter = null;
	private	View	viewShareFilter = null;
	private	View	viewPrice = null;
	/**
	 * True only while setViewAccordingFilter runs; onChechChanged returns at once while it is set.
	 */
	private	boolean	isConfig = false;
	
	public ViewHouseFilter(Context context) {
		super(context);
		init(context);
	}
	
	public ViewHouseFilter(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Inflates the layout into this view first, because getViews and initViews look up the buttons
	 * by id among its children.
	 */
	private void init(Context context){
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		li.inflate(R.layout.view_house_filter, this, true);
		// One group per filter field; each group holds the buttons that initViews adds to it.
		rgRentalType = new MyRadioButtonGroup();
		rgRoomnum = new MyRadioButtonGroup();
		rgEntiretyPrice = new MyRadioButtonGroup();
		rgBedroomType = new MyRadioButtonGroup();
		rgSharePrice = new MyRadioButtonGroup();
		getViews();
		initViews();
	}
	
	private void getViews(){
		viewEntiretyFilter = findViewById(R.id.entiretyFilter);
		viewShareFilter = findViewById(R.id.shareRentalFilter);
		viewPrice = findViewById(R.id.viewGroupPrice);
	}
	
	/**
	 * Each button id here is matched in onChechChanged and setViewAccordingFilter, so a new id
	 * needs a case in both switches to have any effect. Every group reports to this view's
	 * onChechChanged.
	 */
	private void initViews(){
		rgRentalType.addButton(
				(CompoundButton)findViewById(R.id.rbEntiretyRental));
		rgRentalType.addButton(
				(CompoundButton)findViewById(R.id.rbShareRental));
		rgRentalType.addButton(
				(CompoundButton)findViewById(R.id.rbRentalTypeNoLimit));
		
		rgRoomnum.addButton((CompoundButton) findViewById(R.id.rbRoomNumNoLimit));
		rgRoomnum.addButton((CompoundButton) findViewById(R.id.rbOneBedroom));
		rgRoomnum.addButton((CompoundButton) findViewById(R.id.rbTwoBedroom));
		rgRoomnum.addButton((CompoundButton) findViewById(R.id.rbThreeBedroom));
		rgRoomnum.addButton((CompoundButton) findViewById(R.id.rbFourBedroom));
		rgRoomnum.addButton((CompoundButton) findViewById(R.id.rbMoreThanFourBedroom));
		
		rgEntiretyPrice.addButton(
				(CompoundButton) findViewById(R.id.rbEntiretyPriceNoLimit));
		rgEntiretyPrice.addButton(
				(CompoundButton) findViewById(R.id.rbEntiretyPrice1));
		rgEntiretyPrice.addButton(
				(CompoundButton) findViewById(R.id.rbEntiretyPrice2));
		rgEntiretyPrice.addButton(
				(CompoundButton) findViewById(R.id.rbEntiretyPrice3));
		rgEntiretyPrice.addButton(
				(CompoundButton) findViewById(R.id.rbEntiretyPrice4));
		rgEntiretyPrice.addButton(
				(CompoundButton) findViewById(R.id.rbEntiretyPrice5));
		
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbRoomNoLimit));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbMasterBedroom));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbSubalternroom));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbSeparateRoom));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbOnlyABed));
		
		rgSharePrice.addButton(
				(CompoundButton) findViewById(R.id.rbSharePriceNoLimit));
		rgSharePrice.addButton(
				(CompoundButton) findViewById(R.id.rbSharePrice1));
		rgSharePrice.addButton(
				(CompoundButton) findViewById(R.id.rbSharePrice2));
		rgSharePrice.addButton(
				(CompoundButton) findViewById(R.id.rbSharePrice3));
		rgSharePrice.addButton(
				(CompoundButton) findViewById(R.id.rbSharePrice4));
		
		rgRentalType.setOnCheckedChangeListener(this);
		rgRoomnum.setOnCheckedChangeListener(this);
		rgEntiretyPrice.setOnCheckedChangeListener(this);
		rgBedroomType.setOnCheckedChangeListener(this);
		rgSharePrice.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Keeps the filter and shows its values at once; the view keeps no copy, so later edits go
	 * straight into this object.
	 */
	public void setFilter(IHouseFilter filter){
		this.filter = filter;
		setViewAccordingFilter();
	}
	
	/**
	 * Whole-unit mode shows the whole-unit filter and price panels and removes the shared panel
	 * from the layout.
	 */
	private	void	setEntiretyView(){
		viewEntiretyFilter.setVisibility(View.VISIBLE);
		viewShareFilter.setVisibility(View.GONE);
		viewPrice.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shared mode hides the price panel as well, so only the shared panel remains.
	 */
	private	void	setShareView(){
		viewEntiretyFilter.setVisibility(View.GONE);
		viewShareFilter.setVisibility(View.VISIBLE);
		viewPrice.setVisibility(View.GONE);
	}
	
	/**
	 * A rental type other than whole-unit or shared shows "no limit" with the whole-unit panels.
	 */
	private	void	setViewAccordingFilter(){
		LogEx.v("enter");
		// Set before the first check so that none of the checks below reaches the filter; cleared
		// at the end.
		isConfig = true;
		if(IHouseFilter.RENTAL_ENTIRETY == filter.getRentalType()){
			rgRentalType.check(R.id.rbEntiretyRental);
			setEntiretyView();
		}else	if(IHouseFilter.RENTAL_SHARE == filter.getRentalType()){
			rgRentalType.check(R.id.rbShareRental);
			setShareView();
		}else{
			rgRentalType.check(R.id.rbRentalTypeNoLimit);
			setEntiretyView();
		}
		
		// Counts 0 to 4 and BEDROOM_COUNT_MAX each map to one button; any other count leaves the
		// group as it was.
		switch (filter.getBedroomCount()) {
		case 0:
			rgRoomnum.check(R.id.rbRoomNumNoLimit);
			break;
		case 1:
			rgRoomnum.check(R.id.rbOneBedroom);
			break;
		case 2:
			rgRoomnum.check(R.id.rbTwoBedroom);
			break;
		case 3:
			rgRoomnum.check(R.id.rbThreeBedroom);
			break;
		case 4:
			rgRoomnum.check(R.id.rbFourBedroom);
			break;
		case IHouseFilter.BEDROOM_COUNT_MAX:
			rgRoomnum.check(R.id.rbMoreThanFourBedroom);
			break;
		default:
			break;
		}
		
		// Indexes 0 to 5 map to the no-limit button and the five whole-unit price buttons; other
		// values leave the group unchanged.
		switch (filter.getEntiretyPriceIndex()) {
		case 0:
			rgEntiretyPrice.check(R.id.rbEntiretyPriceNoLimit);
			break;
		case 1:
			rgEntiretyPrice.check(R.id.rbEntiretyPrice1);
			break;
		case 2:
			rgEntiretyPrice.check(R.id.rbEntiretyPrice2);
			break;
		case 3:
			rgEntiretyPrice.check(R.id.rbEntiretyPrice3);
			break;
		case 4:
			rgEntiretyPrice.check(R.id.rbEntiretyPrice4);
			break;
		case 5:
			rgEntiretyPrice.check(R.id.rbEntiretyPrice5);
			break;
		default:
			break;
		}
		
		// A share type outside the five handled constants leaves the group unchanged.
		switch (filter.getShareType()) {
		case IHouseFilter.NO_LIMIT:
			rgBedroomType.check(R.id.rbRoomNoLimit);
			break;
		case IHouseFilter.SHARE_MASTER_BEEDROOM:
			rgBedroomType.check(R.id.rbMasterBedroom);
			break;
		case IHouseFilter.SHARE_SUBALTERN_ROOM:
			rgBedroomType.check(R.id.rbSubalternroom);
			break;
		case IHouseFilter.SHARE_SEPARATE_ROOM:
			rgBedroomType.check(R.id.rbSeparateRoom);
			break;
		case IHouseFilter.SHARE_BED:
			rgBedroomType.check(R.id.rbOnlyABed);
			break;
		default:
			break;
		}
		
		// Shared prices run from 0 to 4, one fewer than whole-unit prices.
		switch (filter.getSharePriceIndex()) {
		case 0:
			rgSharePrice.check(R.id.rbSharePriceNoLimit);
			break;
		case 1:
			rgSharePrice.check(R.id.rbSharePrice1);
			break;
		case 2:
			rgSharePrice.check(R.id.rbSharePrice2);
			break;
		case 3:
			rgSharePrice.check(R.id.rbSharePrice3);
			break;
		case 4:
			rgSharePrice.check(R.id.rbSharePrice4);
			break;
		default:
			break;
		}
		isConfig = false;
	}
	
	/**
	 * Any nonzero bedroom count forces rental type to whole-unit; this check goes through the
	 * callback, so setRentalType(RENTAL_ENTIRETY) is also applied and the whole-unit view is shown.
	 */
	private	void	setBedroomCount(int count){
		// A count of 0 means no limit and leaves the rental type as it is.
		if(0!=count)
			rgRentalType.check(R.id.rbEntiretyRental);
		filter.setBedroomCount(count);
	}

	@Override
	public void onChechChanged(MyRadioButtonGroup group, int id) {
		// Ignores checks made by setViewAccordingFilter, which only mirror the filter.
		if(isConfig)
			return;
		// id is the checked button; each case writes one filter field, and the rental-type cases
		// also switch panels.
		switch (id) {
		case R.id.rbRentalTypeNoLimit:
			// Panels change only when setRentalType returns true. Choosing no limit also resets
			// the room-count group to no limit and shows the whole-unit panels.
			if(filter.setRentalType(IHouseFilter.NO_LIMIT)){
				rgRoomnum.check(R.id.rbRoomNumNoLimit);
				setEntiretyView();
			}
			break;
		case R.id.rbEntiretyRental:
			if(filter.setRentalType(IHouseFilter.RENTAL_ENTIRETY))
				setEntiretyView();
			break;
		case R.id.rbShareRental:
			if(filter.setRentalType(IHouseFilter.RENTAL_SHARE))
				setShareView();
			break;
		// Room-count buttons go through setBedroomCount, which may also switch the rental type.
		case R.id.rbRoomNumNoLimit:
			setBedroomCount(0);
			break;
		case R.id.rbOneBedroom:
			setBedroomCount(1);
			break;
		case R.id.rbTwoBedroom:
			setBedroomCount(2);
			break;
		case R.id.rbThreeBedroom:
			setBedroomCount(3);
			break;
		case R.id.rbFourBedroom:
			setBedroomCount(4);
			break;
		case R.id.rbMoreThanFourBedroom:
			setBedroomCount(IHouseFilter.BEDROOM_COUNT_MAX);
			break;
		// Price and share-type buttons set only their own field; for example, rbEntiretyPrice3
		// stores index 3.
		case R.id.rbEntiretyPriceNoLimit:
			filter.setEntiretyPriceIndex(0);
			break;
		case R.id.rbEntiretyPrice1:
			filter.setEntiretyPriceIndex(1);
			break;
		case R.id.rbEntiretyPrice2:
			filter.setEntiretyPriceIndex(2);
			break;
		case R.id.rbEntiretyPrice3:
			filter.setEntiretyPriceIndex(3);
			break;
		case R.id.rbEntiretyPrice4:
			filter.setEntiretyPriceIndex(4);
			break;
		case R.id.rbEntiretyPrice5:
			filter.setEntiretyPriceIndex(5);
			break;
		case R.id.rbRoomNoLimit:
			filter.setShareType(IHouseFilter.NO_LIMIT);
			break;
		case R.id.rbMasterBedroom:
			filter.setShareType(IHouseFilter.SHARE_MASTER_BEEDROOM);
			break;
		case R.id.rbSubalternroom:
			filter.setShareType(IHouseFilter.SHARE_SUBALTERN_ROOM);
			break;
		case R.id.rbSeparateRoom:
			filter.setShareType(IHouseFilter.SHARE_SEPARATE_ROOM);
			break;
		case R.id.rbOnlyABed:
			filter.setShareType(IHouseFilter.SHARE_BED);
			break;
		case R.id.rbSharePriceNoLimit:
			filter.setSharePriceIndex(0);
			break;
		case R.id.rbSharePrice1:
			filter.setSharePriceIndex(1);
			break;
		case R.id.rbSharePrice2:
			filter.setSharePriceIndex(2);
			break;
		case R.id.rbSharePrice3:
			filter.setSharePriceIndex(3);
			break;
		case R.id.rbSharePrice4:
			filter.setSharePriceIndex(4);
			break;
		default:
			break;
		}
	}

}
