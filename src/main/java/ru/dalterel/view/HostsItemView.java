/*
 * Shows one host's small portrait in a list row: bindCursor builds a User from the current cursor
 * row and loads its photo URL into the image view through UrlImageViewHelper, and getData returns
 * that User.
 */
package ru.dalterel.view;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import ru.dalterel.R;
import ru.dalterel.dao.User;

public class HostsItemView extends CursorView{
    private final ImageView mIvPortraitSmall;
    private User mItem;

    public HostsItemView(Context context) {
        super(context);
        inflate(context, R.layout.view_hosts, this);
        mIvPortraitSmall = (ImageView) findViewById(R.id.ivPortraitSmall);
    }

    @Override
    public void bindCursor(Cursor cursor) {
        mItem = User.fromCursor(cursor);

        UrlImageViewHelper.setUrlDrawable(mIvPortraitSmall, mItem.getPhoto());
    }

    public User getData() {
        return mItem;
    }
}
