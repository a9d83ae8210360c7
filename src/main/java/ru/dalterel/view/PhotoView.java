/*
 * Card for one person and one photo entry. The constructor inflates the layout, looks up its
 * fields and passes its arguments straight to initView. initView fills the fields from the User
 * and the date string, and a null date or a null user hides the matching group of fields.
 */
package ru.dalterel.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import ru.dalterel.R;
import ru.dalterel.dao.User;

public class PhotoView extends LinearLayout
{
    
    private final TextView dateField;
    private final View favouritesField;
    private final TextView nameField;
    private final TextView workField;
    private final ImageView imageView;

    public PhotoView(Context context, User user, String date, boolean is_favorite)
    {
        super(context);
        
        inflate(context, R.layout.view_foto, this);
        

        dateField = (TextView)findViewById(R.id.date);
        favouritesField = findViewById(R.id.favorite);
        nameField = (TextView)findViewById(R.id.name);
        workField = (TextView)findViewById(R.id.work);
        imageView = (ImageView)findViewById(R.id.imageView);
        initView(user, date, is_favorite);
        
    }

    public void initView(User user, String date, boolean is_favorite)
    {

        if (date!=null)
        {
            dateField.setText(date);
            // The favourite mark depends on the date: it shows only when a date is given and
            // is_favorite is true.
            favouritesField.setVisibility(is_favorite ? View.VISIBLE: View.GONE);
        }
        else
        {
            dateField.setVisibility(View.GONE);
            favouritesField.setVisibility(View.GONE);
        }
        if (user != null)
        {
            UrlImageViewHelper.setUrlDrawable(imageView, user.getPhoto());
            // The name is the first and last name joined by one space.
            nameField.setText(user.getFirstName() + " " + user.getLastName());
            workField.setText(user.getOccupation());
        }
        else
        {
            imageView.setVisibility(View.GONE);
            workField.setVisibility(View.GONE);
            nameField.setVisibility(View.GONE);
        }

    }
    
}
