/*
 * Photo block for one user on a detail screen. The vertical flag picks one of two layouts, and
 * both must contain the imageView, name and work ids; the photo, full name and occupation are then
 * filled in. A null user leaves the inflated layout as it is.
 */
package ru.dalterel.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import ru.dalterel.R;
import ru.dalterel.dao.User;

public class PhotoViewInDetail extends LinearLayout
{
    
    public PhotoViewInDetail(Context context, User user, boolean vertical)
    {
        super(context);
        if (vertical)
        {
            inflate(context, R.layout.view_foto_in_detail_vertical, this);
        }
        else
        {
            inflate(context, R.layout.view_foto_in_detail, this);
        }
        
        if (user != null)
        {
            ImageView imageView = (ImageView)findViewById(R.id.imageView);
            UrlImageViewHelper.setUrlDrawable(imageView, user.getPhoto());
            
            TextView name = (TextView)findViewById(R.id.name);
            name.setText(user.getFirstName() + " " + user.getLastName());
            
            TextView work = (TextView)findViewById(R.id.work);
            work.setText(user.getOccupation());
        }
    }
}
