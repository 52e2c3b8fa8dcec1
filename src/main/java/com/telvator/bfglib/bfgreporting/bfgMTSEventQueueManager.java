/*
 * Keeps a queue of reportable events that survives restarts by storing it as JSON in the
 * "eventQueue" setting. Each public method only submits a Runnable to one single-thread executor,
 * so loads, adds, removes and sends run one at a time, in the order they were submitted. Add and
 * remove tasks rewrite the whole stored list after each change. Load and send tasks pass each
 * event that is not in flight to bfgEventReporter. The constructor queues a load first, ahead of
 * any other task.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgMTSEventQueueManager
{
	// Constants
	private static final String TAG = "bfgMTSEventQueueManager";

	/**
	 * In-memory queue, oldest event first; loadEventList assigns a new list object to this field.
	 */
	private ArrayList<bfgReportableEvent> mEventList = new ArrayList<>();


	private static bfgMTSEventQueueManager sInstance = null;

	/**
	 * Single worker thread, so tasks never overlap and run in submission order.
	 */
	private static ExecutorService sEventQueueExecutor = null;


	private bfgMTSEventQueueManager()
	{
	
		sEventQueueExecutor = Executors.newSingleThreadExecutor();

		// Queued first, so stored events are back in memory before any add, remove or send
		// submitted later.
		sEventQueueExecutor.submit(new LoadStoredEventsTask());

		// Setup settings for max size of MTS.
		bfgSettings.set("mts_queue_size", 1000);
	}

	public static synchronized bfgMTSEventQueueManager sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new bfgMTSEventQueueManager();
		}
		return sInstance;
	}


	public void loadSavedEvents()
	{
		sEventQueueExecutor.submit(new LoadStoredEventsTask());


	}

	public void sendSavedEvents()
	{
		sEventQueueExecutor.submit(new SendSavedEventsTask());
	}

	public void removeEventFromQueue(bfgReportableEvent pEvent)
	{
		sEventQueueExecutor.submit(new RemoveEventTask(pEvent));
	}

	public void addEventToQueue(bfgReportableEvent pEvent)
	{
		sEventQueueExecutor.submit(new AddEventTask(pEvent));
	}

	private void saveEventList()
	{
		if (mEventList != null)
		{
			synchronized (mEventList)
			{
				bfgLog.debug(TAG, "saving " + mEventList.size() + " events");

				// Each concrete params subclass is registered so polymorphic bfgStandardParams
				// fields keep a type tag in the JSON and load back as the same subclass;
				// loadEventList must register the same set.
				TypeAdapterFactory bfgStandardParamsRuntimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(bfgStandardParams.class)
						.registerSubtype(bfgSessionEndParams.class)
						.registerSubtype(bfgSessionStartParams.class)
						.registerSubtype(bfgInstallParams.class)
						.registerSubtype(bfgPurchaseParams.class)
						.registerSubtype(bfgSDKReportingParams.class)
						.registerSubtype(bfgCustomEventParams.class)
						.registerSubtype(bfgExtraEventDataParams.class)
						.registerSubtype(bfgStandardParams.class)
						.registerSubtype(bfgMktTrackingEventParams.class)
						.registerSubtype(bfgInterstitialTrackingParams.class)
						.registerSubtype(bfgPushTrackingParams.class)
						.registerSubtype(bfgPurchaseErrorParams.class);

				Gson gson = new GsonBuilder().registerTypeAdapterFactory(bfgStandardParamsRuntimeTypeAdapterFactory).setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create();
				String newEventList = gson.toJson(mEventList);

				// The whole list is serialized and written on every save, so the cost grows with
				// queue length, up to about 1000 events.
				bfgSettings.set("eventQueue", newEventList);
				bfgSettings.write();
			}
		}
	}

	private void loadEventList()
	{
		synchronized (mEventList)
		{
			String eventString = bfgSettings.getString("eventQueue", null);
			TypeAdapterFactory bfgStandardParamsRuntimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(bfgStandardParams.class)
					.registerSubtype(bfgSessionEndParams.class)
					.registerSubtype(bfgSessionStartParams.class)
					.registerSubtype(bfgInstallParams.class)
					.registerSubtype(bfgPurchaseParams.class)
					.registerSubtype(bfgSDKReportingParams.class)
					.registerSubtype(bfgCustomEventParams.class)
					.registerSubtype(bfgExtraEventDataParams.class)
					.registerSubtype(bfgStandardParams.class)
					.registerSubtype(bfgMktTrackingEventParams.class)
					.registerSubtype(bfgInterstitialTrackingParams.class)
					.registerSubtype(bfgPushTrackingParams.class)
					.registerSubtype(bfgPurchaseErrorParams.class);

			Gson gson = new GsonBuilder().registerTypeAdapterFactory(bfgStandardParamsRuntimeTypeAdapterFactory).setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create();
			Type type = new TypeToken<ArrayList<bfgReportableEvent>>()
			{
			}.getType();
			// Gson returns null for a null or empty string, as on a first run with nothing stored,
			// and the check below then starts an empty list.
			mEventList = gson.fromJson(eventString, type);
			if (mEventList == null)
			{
				bfgLog.debug(TAG, "No stored events");
				mEventList = new ArrayList<>();
			}
			bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
		}
	}

	private class LoadStoredEventsTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				// Every task saves the list, so stored events are already in memory once loaded; a
				// reload would replace the events being sent with copies that are sent again.
				if (mEventList.isEmpty())
				{
					loadEventList();
				}
				Iterator<bfgReportableEvent> i = mEventList.iterator();
				while (i.hasNext())
				{
					bfgReportableEvent event = i.next();
					// Events already in flight are skipped so they are not handed to the reporter
					// twice.
					if (!event.isInFlight())
					{
						bfgEventReporter.sharedInstance().sendEvent(event);
					}
				}
			} catch (Exception e)
			{
				bfgLog.e(TAG, "Failed to read: " + e);
			}
		}
	}

	private class RemoveEventTask implements Runnable
	{
		bfgReportableEvent mEvent;

		RemoveEventTask(bfgReportableEvent pEvent)
		{
			mEvent = pEvent;
		}

		@Override
		public void run()
		{
			synchronized (mEventList)
			{
				try
				{
					mEventList.remove(mEvent);

					saveEventList();
				}
				catch (Exception e)
				{
					bfgLog.e(TAG, "Failed to read: " + e);
				}
			}
		}
	}

	private class AddEventTask implements Runnable
	{
		bfgReportableEvent mEvent;

		AddEventTask(bfgReportableEvent pEvent)
		{
			mEvent = pEvent;
		}

		@Override
		public void run()
		{
			synchronized (mEventList)
			{
				// When full, the oldest non-KPI event is dropped to make room. If all 1000 are KPI
				// events, a new KPI event is still added, making 1001, while a new non-KPI event
				// is discarded.
				if (mEventList.size() >= 1000)
				{
					// remove an item from the front of the queue, starting at the oldest non-KPI item
					bfgReportableEvent eventToRemove = null;
					Iterator<bfgReportableEvent> i = mEventList.iterator();
					while (i.hasNext())
					{
						final bfgReportableEvent current = i.next();

						if (!current.isKPI())
						{
							eventToRemove = current;
							break;
						}
					}

					if (eventToRemove != null)
					{
						bfgLog.debug(TAG, "Removing oldest non-KPI event");
						mEventList.remove(eventToRemove);
					}
					else if (!mEvent.isKPI())
					{
						// don't add this event if it's not a KPI
						bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
						return;
					}
				}

				// Appending at the tail keeps the head oldest, which the eviction scan above
				// relies on.
				mEventList.add(mEvent);
				try
				{
					// A failed save leaves the event in memory only, so it is lost if the process
					// ends before a later save succeeds.
					saveEventList();
				}
				catch (Exception e)
				{
					bfgLog.e(TAG, "Failed to save: " + e);
				}
			}
		}
	}

	private class SendSavedEventsTask implements Runnable
	{
		@Override
		public void run()
		{
			// Uses the same in-flight rule as LoadStoredEventsTask but never reloads from
			// settings.
			if (mEventList.size() > 0)
			{
				for (bfgReportableEvent event : mEventList)
				{
					if (!event.isInFlight())
					{
						bfgEventReporter.sharedInstance().sendEvent(event);
					}
				}
			}
		}
	}

}
