package in.torledor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * Proxy for supplying string and bitmap resources.
 * Resources are looked up in the app's own R classes by name, falling back to osmdroid's defaults.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

    private final Context mContext;

    /**
     * Constructor
     * @param pContext the context
     */
    public ResourceProxyImpl(final Context pContext) {
        super(pContext);
        mContext = pContext;
    }

    @Override
    public String getString(final ResourceProxy.string pResId) {
    	String s;
        try{
            // The R.string field must have exactly the same name as the ResourceProxy.string
            // constant; a missing field throws, and osmdroid's default string is used instead.
            int res_id = R.string.class.getDeclaredField(pResId.name()).getInt(null);
            s = mContext.getString(res_id);
        } catch (Exception e)
        {
        	CBLog.i("Error (ResourceProxyImpl) ", e.getMessage());
        	s = super.getString(pResId);
        }
        return s;           
    } // getString

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
    	Bitmap b;
    	try {
    		// Every bitmap request is served with the bus icon
    		b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bus);
    	} catch (Exception e) 
    	{
    		// This is the only path that uses pResId, so osmdroid's own bitmap is returned only if
    		// decoding the bus icon throws.
    		b = super.getBitmap(pResId);
    	}
		return b;
    } // getBitmap
    
    @SuppressWarnings("deprecation")
	@Override
    public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
    	Drawable d;
    	try{
            // The same name-matching rule applies here: the R.drawable field must have the
            // constant's name, or osmdroid's default drawable is used.
            int res_id = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
            d = mContext.getResources().getDrawable(res_id);
        } catch (Exception e) {
        	d = super.getDrawable(pResId);
        }
        return d;
    }

} // class ResourceProxyImpl
