package ms.loop.loopsdk.profile;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.internal.util.Predicate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.CollectionsExt;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of all the drives this user has taken.
 *
 */
public class Drives extends ItemList<Drive>
{
	/**
	 * String used for logging.
	 */
    private static final String TAG = Drives.class.getSimpleName();

	/**
	 * Singleton instance of this ItemList.
	 */
	protected static ItemList<?> instance = null;

    /**
     * Constructor.
     * 
     */
    protected Drives()
    {
		// do nothing
    }
    
    /**
     * Every subclass shares the one static instance. Once it is set, later calls return it
     * whatever listClass is passed.
     */
    @SuppressWarnings("unchecked")
	public synchronized static <Y extends ItemList> Y createAndLoad(Class listClass, Class itemClass)
	{
		if (instance != null)
			return (Y) instance;

		try
		{
			// If the reflective lookup or construction throws, the exception is logged and
			// instance stays unset, so null is returned. The next call tries again.
			Constructor<Y> constructor = listClass.getDeclaredConstructor();
			instance = (Y) constructor.newInstance();
			instance.itemClass = itemClass;

			instance.initialize();
			Profile.addItemList(instance);
		}
		catch (NoSuchMethodException ex)
		{
			Logger.log(TAG, Logger.ERROR, ex.toString());
		}
		catch (InstantiationException ex)
		{
			Logger.log(TAG, Logger.ERROR, ex.toString());
		}
		catch (IllegalAccessException ex)
		{
			Logger.log(TAG, Logger.ERROR, ex.toString());
		}
		catch (InvocationTargetException ex)
		{
			Logger.log(TAG, Logger.ERROR, ex.toString());
		}

		return (Y) instance;
	}

    /**
     * Gets a collection of Drives for the given transport mode.
     * 
     * @param transportMode Transport mode to find in drives.
     * @return Collection of drives for the given transport mode.
     */
    public Collection<Drive> byTransportMode(final String transportMode)
    {
		Predicate<Drive> predicate = new Predicate<Drive>()
		{
			@Override
			public boolean apply(Drive drive)
			{
				// An empty or null transport mode matches no drive.
				return !TextUtils.isEmpty(transportMode) && transportMode.equals(drive.transportMode);
			}
		};
		
		return CollectionsExt.filter(this.itemList.values(), predicate);
    }

    /**
     * Downloads the profile item associated from the web service.
     * 
     * @param clear If true, clears the local cache in the ItemList before downloading.
     */    
    @Override
    public void download(boolean clear)
    {
    	this.download(clear, null);
    }
    
    @Override
    public void download(boolean clear, final IProfileDownloadCallback callback)
    {
    	// only get inference drives
    	Map<String, String> options = new HashMap<String, String>();
    	// Limits the download to drives produced by the on-device processor, the same method Drive
    	// stamps on its create signal.
    	options.put("method", Drive.CREATE_SIGNAL_METHOD);
    	options.put("orderBy", "updatedAt asc");
    	
        LoopApiHelper.downloadProfileItemWithOptions("trips/drives", clear, options, 
        		new ILoopServiceCallback<JSONArray>()
		{
			@Override
			public void onSuccess(final JSONArray drivesArray)
			{
				try
				{
					if (drivesArray != null && drivesArray.length() > 0)
					{
		                for (int i = 0; i < drivesArray.length(); i++)
		                {
		                    JSONObject objDrive = drivesArray.getJSONObject(i);
		                    
		                    // Items are added in ascending updatedAt order. When a JSON error
		                    // stops the loop partway, items already added stay in the list.
		                    Drives.this.createAndAddItem(objDrive);
		                }						
					}

					// The callback runs on an AsyncTask pool thread, never on the thread that
					// delivered the result. The count is the array length, or 0 for null.
					AsyncTask.execute(new Runnable()
					{
			 			public void run()
			 			{
			                if (callback != null)
			                {
			                	callback.onProfileDownloadComplete(drivesArray == null ? 0 : drivesArray.length());
			                }
			 			}
			 		});
				}
				catch (final JSONException ex)
				{
					AsyncTask.execute(new Runnable()
					{
			 			public void run()
			 			{
			                if (callback != null)
			                {
			                	callback.onProfileDownloadFailed(new LoopError(ex));
			                }
			 			}
			 		});

					Logger.log(TAG, Logger.ERROR, ex.toString());
				}
			}

			@Override
			public void onError(final LoopError error)
			{
				AsyncTask.execute(new Runnable()
				{
		 			public void run()
		 			{
		                if (callback != null)
		                {
		                	callback.onProfileDownloadFailed(error);
		                }
		 			}
		 		});

				Logger.log(TAG, Logger.ERROR, error.toString());
			}
        });
    }

    /**
     * Gets the Drives from this collection, sorted by startedAt.
     * 
     * @return List of Drives sorted by startedAt.
     */
    public List<Drive> sortedByStartedAt()
    {
        // get the items as a list
        List<Drive> list = new ArrayList<Drive>(itemList.values());
        // The comparator orders item2 before item1, so the newest drive comes first.
        Collections.sort(list, StartedAtComparator);
        
        return list;
    }

    /**
     * Comparator for comparing Drives.
     */
    private Comparator<Drive> StartedAtComparator = new Comparator<Drive>(){
        public int compare(Drive item1, Drive item2) 
        {
            // compare the startedAts
            Date startedAt1 = item1.startedAt;
            Date startedAt2 = item2.startedAt;
                    
            // A drive with no start sorts after one with a start; two without are equal.
            if (startedAt1 == null || startedAt2 == null)
                return Boolean.compare(startedAt1 == null, startedAt2 == null);
            
            return startedAt2.compareTo(startedAt1);
        }
    }; 
}
