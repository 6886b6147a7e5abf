/*
 * A pair of image buttons, edit and delete, inflated from a layout. Each button forwards its click
 * to a listener supplied later through a setter. The listener field is read at click time, so a
 * listener set after construction still takes effect. Each listener must be set before its button
 * can be tapped.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.daldazo.accessories.raceapp.R;

class EditOrDeleteView extends LinearLayout {

	private ImageButton editButton;
	private ImageButton deleteButton;
	private OnClickListener onEditClick;
	private OnClickListener onDeleteClick;

	public EditOrDeleteView(Context context) {
		super(context);
		init(context);
	}

	public EditOrDeleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditOrDeleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_edit_or_delete, this, true);

		editButton = (ImageButton) view.findViewById(R.id.btn_edit);
		deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);

		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the clicked button view on to the caller's listener.
				onEditClick.onClick(v);
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDeleteClick.onClick(v);
			}
		});
	}

	/**
	 * Takes a View visibility constant such as VISIBLE or GONE. Only the edit button can be
	 * hidden; the delete button always stays.
	 */
	public void setEditButtonVisibility(int visibility) {
		editButton.setVisibility(visibility);
	}

	public void setOnDeleteClick(OnClickListener onDeleteClick) {
		this.onDeleteClick = onDeleteClick;
	}

	public void setOnEditClick(OnClickListener onEditClick) {
		this.onEditClick = onEditClick;
	}

}
