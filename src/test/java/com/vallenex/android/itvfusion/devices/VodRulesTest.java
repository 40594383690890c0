/*
 * Checks on-demand rules without a server. Assets are parsed by ItvJSONParser from JSON snippets
 * added to a fixed base, and a SessionDataManager is fed follow-up JSON through onFollowCompleted.
 * Its localization and user data then drive DetailedInfoProvider's price text and isPinRequired. A
 * bundle is sent through a Parcel and read back.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodBundleObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailedInfoProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules the on-demand jobs rest on: paid, unpaid and free assets, HLS only, the price as the session formats it, when a PIN
 * is asked, a bundle through a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class VodRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The tests reach this session only through onFollowCompleted, so the address and port given
	 * here are not used by them.
	 */
	private final SessionDataManager session = SessionDataManager.newInstance(context, "127.0.0.1", "80", false, R.raw.edgekeystore);

	/**
	 * The snippet is added after a base holding contentType, uri and title. org.json accepts
	 * unquoted keys and single quotes.
	 */
	private static ItvVodAssetObject asset(String json) throws Exception {
		return ItvJSONParser.parse(ItvVodAssetObject.class, new JSONObject("{contentType:'ASSET',uri:'/api/content/asset/1',title:'A'," + json + "}"));
	}

	private void follow(String json) throws Exception {
		session.onFollowCompleted(new JSONObject("{followUp:{" + json + "}}"));
	}

	@Test
	public void paidUnpaidFreeAndHlsOnly() throws Exception {
		ItvVodAssetObject unpaid = asset("price:3.99");
		assertFalse(unpaid.isPurchased() || unpaid.isFree() || unpaid.hasPlaybackUrl());
		// A string price parses like a number, and a resource with a .m3u8 vsFile makes the asset
		// purchased and playable.
		ItvVodAssetObject paid = asset("price:'3.99',resource:{vsFile:'http://e/v.m3u8',bookmarkPosition:75}");
		assertTrue(paid.isPurchased() && paid.hasPlaybackUrl());
		assertEquals(75, paid.getPosition());
		assertFalse("only HLS plays", asset("price:1,resource:{vsFile:'http://e/v.mp4'}").hasPlaybackUrl());
		assertTrue(asset("price:0").isFree());
		assertTrue("no price is free", asset("runtime:60").isFree());
	}

	@Test
	public void priceAsTheSessionFormatsItAndPinRules() throws Exception {
		DetailedInfoProvider info = new DetailedInfoProvider(context);
		follow("localization:{currencyCharCode:'$',decimalStyle:'999999.99',currencyPrefixed:true},userData:{}");
		// Style '999999.99' gives two decimals and a prefixed '$', so 4.5 becomes "$4.50";
		// rentTime 2 becomes "for 2 days".
		assertEquals("$4.50 for 2 days", info.formatRentPriceDuration(asset("price:4.5,rentTime:2")));
		assertEquals("Free", info.formatRentPriceDuration(asset("price:0,rentTime:2")));
		assertTrue("PIN asked unless the account says otherwise", session.isPinRequired());
		follow("localization:{currencyCharCode:' kr',decimalStyle:'999999,999',currencyPrefixed:false},userData:{requiresPin:false}");
		// Style '999999,999' uses a comma and three decimals with a suffix, so 4.5 becomes "4,500
		// kr", and rentTime 1 uses the singular "day".
		assertEquals("4,500 kr for 1 day", info.formatRentPriceDuration(asset("price:4.5,rentTime:1")));
		assertFalse(session.isPinRequired());
		follow("device:{}");
		// A follow-up without localization drops the currency and falls back to "4.50".
		assertEquals("4.50 for 2 days", info.formatRentPriceDuration(asset("price:4.5,rentTime:2")));
		assertFalse("no user data, no PIN", session.isPinRequired());
	}

	@Test
	public void bundleKeepsItsKindContentsAndIdsThroughAParcel() throws Exception {
		ItvVodBundleObject bundle = ItvJSONParser.parse(ItvVodBundleObject.class,
				new JSONObject("{contentType:'BUNDLE',uri:'/api/content/bundle/9',title:'Pack',contentId:'b9',vods:[{resourceId:'r1'},{resourceId:'r2'}]}"));
		bundle.setContents(Arrays.<CommonInfo>asList(asset("price:1")));
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(bundle, 0);
		// Rewinds before reading; without this, reading would start at the end of the written
		// data.
		parcel.setDataPosition(0);
		ItvVodBundleObject copy = (ItvVodBundleObject) parcel.readParcelable(getClass().getClassLoader());
		parcel.recycle();
		// The analytics ids come from contentId and the vods' resourceIds joined by commas, and
		// the set contents survive the parcel.
		assertEquals("b9 r1,r2 [/api/content/asset/1]", copy.getAnalyticsObjectId() + " " + copy.getAnalyticsSubObjectId() + " ["
				+ copy.getContents().get(0).getUri() + "]");
	}
}
