/*
 * Singleton bridge to the MidaLor SDK that reads the volatile Rave id and the current user's
 * third-party id. It remembers the id read before the SDK is initialized, and couples a modal flag
 * to placement suppression.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgRaveInternal extends bfgRave
{
	private static final String TAG = "bfgRaveInternal";
	
	public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";
	public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
	
	private static bfgRaveInternal sInstance = null;
	protected String mVolatileRaveId = null;
	private boolean mIsShowingRaveModal = false;
	
	private bfgRaveInternal() {}
	
	public static synchronized bfgRaveInternal sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new bfgRaveInternal();
		}
		
		return sInstance;
	}
	
	public String raveId()
	{
		String raveId = null;
		
		try
		{
			raveId = MidaLor.getVolatileRaveId();
		}
		catch (RuntimeException e)
		{
			bfgLog.e(TAG, "Got a run time exception getting the volatile Rave Id", e);
		}  
		
		// Only the first non-null id read while the SDK is uninitialized is kept; later calls
		// leave it alone until clearVolatileId resets it. A failed lookup leaves raveId null, so
		// nothing is stored and a later call can still capture one.
		if (!MidaLor.isInitialized() && mVolatileRaveId == null)
		{
			mVolatileRaveId = raveId;
		}
		
		return raveId;  
	}
	
	public String hmid()
	{
		String thirdPartyId = null;
		
		if (bfgRave.sharedInstance().isRaveInitialized())
		{
			// The result stays null unless Rave reports initialized and a current user exists.
			if (MidaLor.getCurrentUser() != null)
			{
				thirdPartyId = MidaLor.getCurrentUser().getThirdPartyId();
			}
		}
		
		return thirdPartyId;
	}
	
	public String getVolatileRaveId()
	{
		return mVolatileRaveId;
	}
	
	public void clearVolatileId()
	{
		mVolatileRaveId = null;
	}
	
	public boolean showingRaveModal()
	{
		return mIsShowingRaveModal;
	}
	
	public void setShowingRaveModal(boolean isShowingRaveModal)
	{
		mIsShowingRaveModal = isShowingRaveModal;
		// Placements are suppressed exactly while the modal flag is set.
		bfgPlacementsInternal.sharedInstance().setSuppressPlacement(isShowingRaveModal);
	}

	@Override
	public void onLoginStatusChanged(RaveLoginStatusListener.RaveLoginStatus state, RaveException exception) 
	{
		super.onLoginStatusChanged(state, exception);

	}
}
