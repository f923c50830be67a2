package com.SyneVia;

import com.model.MINMarket;

/**
 * Implemented by whatever must react when the user changes the selected calendar market.
 */
public interface MINUpdateCalendarSettings {

	/** This interface method is the basic callback method when user has changed selected calendars preferences
	 *  @param selectedCalendarMarket - the updated selected MINMarket
	 *  @param selectedMarketChanged - true if selected market was changed by the user
	 */
	public void calendarSettingsUpdated(MINMarket selectedCalendarMarket, boolean selectedMarketChanged);

}
