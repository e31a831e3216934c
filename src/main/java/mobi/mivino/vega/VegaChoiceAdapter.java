package mobi.mivino.vega;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single-choice list adapter over label/value pairs. m_map keeps value-to-label lookups even after
 * setItemChoice replaces the rows shown.
 */
public class VegaChoiceAdapter extends BaseAdapter
{
	private Activity        m_context;
	private ArrayList<String> m_labels;
	private ArrayList<String> m_values;
	private HashMap<String,String> m_map;
	private String          m_choice;

	public VegaChoiceAdapter(Activity context)
	{
		m_context = context;
		m_labels = new ArrayList<String>();
		m_values = new ArrayList<String>();
		m_map = new HashMap<String,String>();
	}

	@Override
	public int getCount()
	{
		return m_values.size();
	}

	@Override
	public Object getItem(int pos)
	{
		// Items are identified by position; use getItemValue for the value.
		return pos;
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent)
	{
		if (view == null)
			view = m_context.getLayoutInflater().inflate(android.R.layout.select_dialog_singlechoice, parent, false);

		CheckedTextView item = (CheckedTextView)view;
		item.setText(m_labels.get(pos));
		// A row is checked when its value equals the current choice; a null choice checks nothing.
		item.setChecked(m_choice != null && m_choice.equals(m_values.get(pos)));
		return view;
	}

	/** Clear all items. Note that this won't notify the view. */
	public VegaChoiceAdapter clearItems()
	{
		m_labels.clear();
		m_values.clear();
		m_map.clear();
		return this;
	}

	/** Add an item to the adapter. Note that this won't notify the view. */
	public VegaChoiceAdapter addItem(String label, String value)
	{
		m_map.put(value, label);
		m_labels.add(label);
		m_values.add(value);
		return this;
	}

	/** Add all items to the adapter. Note that this won't notify the view. */
	public VegaChoiceAdapter addItems(int list_res, int value_res)
	{
		return addItems(list_res, value_res, null);
	}

	/** Add all items to the adapter, optionally ignoring values. Note that this won't notify the view. */
	public VegaChoiceAdapter addItems(int list_res, int value_res, String ignore)
	{
		Resources res = m_context.getResources();
		return addItems(res.getStringArray(list_res), res.getStringArray(value_res), ignore);
	}

	/** Replace the items of the adapter. Note that this won't notify the view. */
	public VegaChoiceAdapter setItems(String[] list, String[] values)
	{
		clearItems();
		return addItems(list, values, null);
	}

	/** Add items to the adapter, optionally ignoring values. Note that this won't notify the view. */
	public VegaChoiceAdapter addItems(String[] list, String[] values, String ignore)
	{
		for (int i = 0; i < list.length; i++)
		{
			String label = list[i];
			String value = values[i];
			// ignore matches either one exact value or a "|"-delimited list, so "|a|b|" skips both
			// a and b.
			if (ignore == null || (!ignore.equals(value) && ignore.indexOf("|" + value + "|") < 0))
			{
				m_map.put(value, label);
				m_labels.add(label);
				m_values.add(value);
			}
		}

		return this;
	}

	/**
	 * A value like "en#2" is looked up by "en" and labelled with " (#2)" appended. A '#' at
	 * position 0 is not split. Unlike addItem, this does not touch m_map.
	 */
	private void addItemValue(String title, String value)
	{
		String k = value;
		String sv = value;
		int pos = k.indexOf('#');
		if (pos > 0)
		{
			k = value.substring(0, pos);
			sv = value.substring(pos);
		}

		// ignore if no title can be derived
		String label = m_map.get(k);
		if (label == null)
		{
			// A value with no known label and no title gives no row.
			if (title == null)
				return;
			
			label = title;
		}
		else if (!k.equals(value))
			label = label + " (" + sv + ")";

		m_labels.add(label);
		m_values.add(value);
	}

	/**
	 * m_map is kept, so "*" and "!" appear only if earlier items gave them labels.
	 */
	private void clearItemValues()
	{
		m_labels.clear();
		m_values.clear();
		addItemValue(null, "*");
		addItemValue(null, "!");
	}

	public String getItemValue(int pos)
	{
		return m_values.get(pos);
	}

	public String getItemLabel(String value)
	{
		String label = m_map.get(value);
		if (label == null)
		{
			String k = value;
			String sv = value;
			int pos = k.indexOf('#');
			if (pos > 0)
			{
				k = value.substring(0, pos);
				sv = value.substring(pos);
			}

			label = m_map.get(k);
			if (label != null && !k.equals(value))
				label = label + " (" + sv + ")";

			if (label == null)
				label = m_context.getString(R.string.hint_unknown, value);
		}

		return label;
	}

	/** Set choice of the adapter with optional filters and notify the view. */
	public VegaChoiceAdapter setItemChoice(String[] filters, String choice)
	{
		// if filters is null, the current items are kept as they are
		if (filters != null)
		{
			clearItemValues();
			for (String v : filters)
				addItemValue(m_context.getString(R.string.hint_unknown, v), v);
		}

		m_choice = choice;
		notifyDataSetChanged();
		return this;
	}

	/** Set choice of the adapter and notify the view. */
	public VegaChoiceAdapter setItemChoice(String choice)
	{
		m_choice = choice;
		notifyDataSetChanged();
		return this;
	}

	/** Get the position of the choice, or -1 if not found. */
	public int getItemPosition(String choice)
	{
		return m_values.indexOf(choice);
	}

	/** Synchronize position of the choice. */
	public VegaChoiceAdapter syncListPosition(ListView list)
	{
		int pos = getItemPosition(m_choice);
		// Keeps the chosen row 100 pixels below the top of the list.
		if (pos >= 0)
			list.setSelectionFromTop(pos, 100);

		return this;
	}
}
