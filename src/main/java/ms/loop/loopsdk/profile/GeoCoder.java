package ms.loop.loopsdk.profile;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.util.LoopError;

/**
 * Singleton that manages calling the geoCoder service and reverse geocoding functionality.
 */
public class GeoCoder
{
	/**
	 * Created eagerly when the class loads. The private constructor keeps this the only instance.
	 */
	public static GeoCoder Instance = new GeoCoder();
	
	/**
	 * Left/West of Alaska.
	 */
	private BoundingBox alaskaLatLongRect1 = 
			new BoundingBox(-168.89166259765625, 71.69641876220703, -141.00257873535156, 59.59898376464844);

	/**
	 * Right/East of Alaska.
	 */
	private BoundingBox alaskaLatLongRect2 = 
			new BoundingBox(-168.89166259765625, 60.358829498291016, -129.97817993164062, 51.969913482666016);
	
	/**
	 * Hawaii.
	 */
	private BoundingBox hawaiiLatLongRect = 
			new BoundingBox(-160.37477111816406, 22.359397888183594, -154.62889099121094, 18.712696075439453);
	
	//BOUNDS 49.0, -127.04381561279297, 31.137496948242188 , -105.54639434814453
	private BoundingBox mainlandLatLongRect1 = 
			new BoundingBox(-127.04381561279297, 49.0, -105.54639434814453, 31.137496948242188);
	
	/**
	 * Arguments are west longitude, north latitude, east longitude, south latitude. The BOUNDS
	 * notes list the same values as north, west, south, east.
	 */
	private BoundingBox mainlandLatLongRect2 =
			new BoundingBox(-105.68925476074219,49.0,-95.15315246582031,25.835338592529297); 
	
	//BOUNDS 49.0 -105.68925476074219 25.835338592529297 -95.15315246582031
	private BoundingBox mainlandLatLongRect3 = 
			new BoundingBox(-105.68925476074219, 49.0, -95.15315246582031, 25.835338592529297);
	
	//BOUNDS 49.38907241821289 -95.16539764404297 48.64555740356445 -94.60901641845703
	private BoundingBox mainlandLatLongRect4 = 
			new BoundingBox(-95.16539764404297, 49.38907241821289, -94.60901641845703, 48.64555740356445);
	
	//BOUNDS 48.72451400756836 -95.15325164794922 25.835338592529297 -86.8052978515625
	private BoundingBox mainlandLatLongRect5 = 
			new BoundingBox(-95.15325164794922, 48.72451400756836, -86.8052978515625, 25.835338592529297);
	
	//BOUNDS 47.67921447753906 -86.8067855834961 28.796783447265625 -82.12275695800781
	private BoundingBox mainlandLatLongRect6 = 
			new BoundingBox(-86.8067855834961, 47.67921447753906, -82.12275695800781, 28.796783447265625);
	
	//BOUNDS 47.478702545166016 -82.12285614013672 24.49008560180664 -66.93431854248047
	private BoundingBox mainlandLatLongRect7 = 
			new BoundingBox(-82.12285614013672, 47.478702545166016, -66.93431854248047, 24.49008560180664);

	/**
	 * Don't allow creation from outside this class
	 */
	private GeoCoder()
	{
		
	}
	/**
	 * Calls out to the service to find the place name, city, state for the geospatial location. 
	 * 
	 * @param latDegrees Latitude in degrees.
	 * @param longDegrees Longitude in degrees.
	 */    
    public void getLocale(double latDegrees, double longDegrees)
    {
    	this.getLocale(latDegrees, longDegrees, null);
    }

    /**
     * Calls out to the service to find the place name, city, state for the geospatial location. 
     * 
     * @param latDegrees Latitude in degrees.
     * @param longDegrees Longitude in degrees.
     * @param callback Callback that will be invoked when the operation finishes.
     */    
     public void getLocale(double latDegrees, double longDegrees, final ILoopServiceCallback<LoopLocale> callback)
     {
     	// validate if this is potentially a US location.
     	if (!this.isUSLocation((float) latDegrees, (float) longDegrees))
     	{
     		// Coordinates are narrowed to float before the check. A rejected point makes no
     		// service call, and the error reaches the callback on the calling thread.
     		if (callback != null)
     		{
     			callback.onError(new LoopError("Not a US location"));
     		}
     		return;
     	}
    	
     	// With a null callback the request is still made and its result is ignored.
     	LoopApiHelper.getLocale(latDegrees, longDegrees, new ILoopServiceCallback<LoopLocale>()
     	{
 			@Override
 			public void onSuccess(LoopLocale value)
 			{
                 if (callback != null)
                 {
                 	callback.onSuccess(value);
                 }				
 			}

 			@Override
 			public void onError(LoopError error)
 			{
                 if (callback != null)
                 {
                 	callback.onError(error);
                 }
 			}
 		});
     }

 	/**
 	 * Gets if the location is potentially in the US.
 	 * 
 	 * @param latDegree Latitude of location to check.
 	 * @param longDegree Longitude of location to check.
 	 * 
 	 * @return True if location is potentially in the US, otherwise false.
 	 */
 	public boolean isUSLocation(double latDegree, double longDegree)
 	{
 		// check if within Alaska boundary 1
 		if (alaskaLatLongRect1.latLongInsideBox(latDegree, longDegree))
 		{
 			// A point inside any one rectangle passes, so this is only a coarse pre-filter. Box
 			// order changes speed, not the result.
 			return true;
 		}

 		// check if within Alaska boundary 2
 		if (alaskaLatLongRect2.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		// check if within Hawaii bounds
 		if (hawaiiLatLongRect.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		// check if the point is any of these mainland descriptions
 		if (mainlandLatLongRect1.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}
 		
 		if(mainlandLatLongRect2.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}
 		
 		if (mainlandLatLongRect3.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		if (mainlandLatLongRect4.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		if (mainlandLatLongRect5.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		if (mainlandLatLongRect6.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		if (mainlandLatLongRect7.latLongInsideBox(latDegree, longDegree))
 		{
 			return true;
 		}

 		return false;
 	}

 	/**
 	 * Represents a latitude/longitude pair.
 	 */
    private class LatLong
    {
        public double Latitude;
        public double Longitude;
    }

    /**
     * Represents a bounding box around a geospatial location.
     */
    private class BoundingBox
    {
        LatLong NW = new LatLong();
        LatLong SE = new LatLong();
        
        /**
         * @param left West boundary longitude in degrees
         * @param top North boundary latitude in degrees
         * @param right East boundary longitude  in degrees
         * @param bottom South boundary latitude in degrees
         */
        public BoundingBox(double left, double top, double right, double bottom)
        {
            // The box is stored as its north-west and south-east corners.
            this.NW.Latitude = top;
            this.NW.Longitude = left;
            this.SE.Latitude = bottom;
            this.SE.Longitude = right;
        }

        /**
         * Gets true if the lat/long is inside this bounding box.
         * 
         * @param latDegree Latitude of the lat/long pair.
         * @param longDegree Longitude of the lat/long pair.
         * @return True if this lat/long is inside this bounding box, otherwise false.
         */
        public boolean latLongInsideBox(double latDegree, double longDegree)
        {
            // Edges are inclusive and longitude does not wrap, so each box needs west no greater
            // than east. For example, lat 20.0, long -157.0 lies inside the Hawaii box: 18.71 ≤
            // 20.0 ≤ 22.36 and -160.37 ≤ -157.0 ≤ -154.63.
            if( latDegree <= NW.Latitude  && latDegree >= SE.Latitude &&
                longDegree >= NW.Longitude &&  longDegree <= SE.Longitude )
                return true;
            else
                return false;
        }

    }	
}
