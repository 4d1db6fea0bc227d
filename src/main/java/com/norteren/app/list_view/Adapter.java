/*
 * Builds an Android ListAdapter from script-configured settings. execute calls create, which turns
 * the evaluated data into an ArrayData, wraps the layout action in an ActionViewCreator and the
 * populate setting in a Populate, then passes them to TheListAdapter. For each row, getView makes
 * a fresh scope holding the item and position, creates or reuses a view, then populates it. Data
 * changes reach the list through the DataSetObserver that TheListAdapter installs on its Data,
 * which forwards to every registered observer. A configured event name also replaces the data when
 * fired, until cleanup removes that handler.
 */
package com.norteren.app.list_view;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;

public class Adapter extends AppObject implements Action {
	
	private Action dataModifiedEvent;

	private Action data;
	
	private Action layout;
	
	/**
	 * getPopulate accepts only a Populate instance or an Action here; any other value, including
	 * null, means rows get no populate step.
	 */
	private Object populate; // PopulateInstructions or an Action
	
	/**
	 * When set and false, getView builds a new view even if the list offers a recycled one; null
	 * means recycled views are reused.
	 */
	private BooleanValue reuseViews;
	
	/**
	 * Row source read by TheListAdapter; setObserver receives the single forwarding observer that
	 * TheListAdapter installs in its constructor.
	 */
	public static interface Data {
		public int getCount();
		public Object getItem(int position);
		public void setData(Object data);
		public void setObserver(DataSetObserver observer);
	}
	
	public class ArrayData implements Data {
		private Object[] arr;
		private DataSetObserver observer;
		
		public ArrayData(Object[] arr) {
			// A null array becomes empty, so getCount returns 0 instead of throwing.
			if(arr == null) this.arr = new Object[0];
			else this.arr = arr;
		}
		
		public void setArray(Object[] arr) {
			this.arr = arr;
			// Notifies the forwarding observer so the list redraws with the new array.
			dataChanged();
		}
		
		public Object[] getArray() {
			return this.arr;
		}
		
		public void dataInvalidated() {
			if(observer != null) observer.onInvalidated();
		}

		public void dataChanged() {
			if(observer != null) observer.onChanged();
		}

		@Override
		public int getCount() {
			return arr.length;
		}

		@Override
		public Object getItem(int position) {
			// Positions must lie in 0..getCount()-1; anything else throws
			// ArrayIndexOutOfBoundsException.
			return arr[position];
		}

		@Override
		public void setObserver(DataSetObserver observer) {
			this.observer = observer;
		}

		public void setItem(int pos, Object data) {
			arr[pos] = data;
			dataChanged();
		}

		@Override
		public void setData(Object data) {
			// Only a JavaScript array replaces the contents; any other value, including null,
			// leaves the current array and observers untouched.
			if(data instanceof NativeArray) {
				if(debug()) debug("setting data, an array");
				setArray(((NativeArray) data).toArray());
			} else {
				if(debug()) debug("setting data, not an array, so data ignored: " + typeOf(data));
			}
		}
	}
	
	public static interface Populate {
		public void populate(View view, Object data, int pos, Scope scope);
	}
	
	public class ItemPopulate implements Populate {
		
		private Action populate;
		
		public ItemPopulate(Action populate) {
			this.populate = populate;
		}

		@Override
		public void populate(View view, Object data, int pos, Scope scope) {
			// Exposes the row item, position and view under script names in the row scope, then
			// runs the populate action in that same scope.
			scope.put("data", data);
			scope.put("pos", pos);
			scope.put("_ThisView_", view);
			scope.put("view", view);
			scope.put("easyView", com.norteren.app.View.getEasyView(view, easy));
			executeBoxed("onPopulate", populate, scope);
		}
		
	}
	
	public static interface ViewCreator {
		public View createView(Object data, int pos, Scope scope);
		public int getViewTypeCount();
		public View reuseView(View view, Object data, int pos, Scope scope);
		public int getItemViewType(int position);
	}
	
	public class LayoutViewCreator implements ViewCreator {

		private final int id;
		private Object layout;
		
		public LayoutViewCreator(int id, Object layout) {
			this.id = id;
			this.layout = layout;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View createView(Object data, int pos, Scope scope) {
			final LayoutInflater inflater = easy.activity.getLayoutInflater();
			// Inflating with a null parent means the layout root's params are not resolved against
			// the list.
			View view = inflater.inflate(id, null);
			com.norteren.app.View.tryToSetupView(view, easy, scope, true);
			return view;
		}

		@Override
		public int getItemViewType(int position) { return 0; }

		@Override
		public View reuseView(View toReuse, Object data, int pos, Scope scope) {
			// Keeps the recycled view and only re-runs setup against the new row scope.
			com.norteren.app.View.tryToSetupView(toReuse, easy, scope, true);
			return toReuse;
		}
		
		
	}
	
	/**
	 * Asks a script action for each row's view; the action sees data and pos and must leave either
	 * a View or a layout resource id as the scope result.
	 */
	public class ActionViewCreator implements ViewCreator {

		private Action action;
		
		public ActionViewCreator(Action action) {
			this.action = action;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public View createView(Object data, int pos, Scope scope) {
			
			scope.put("data", data);
			scope.put("pos", pos);
			action.execute(scope);
			Object viewOrId = scope.result();
			
			// Script results may arrive wrapped for JavaScript; unwrapping exposes the underlying
			// Java View or Integer for the checks below.
			if(viewOrId instanceof NativeJavaObject) viewOrId = ((NativeJavaObject) viewOrId).unwrap();
	
			View view;
			if(viewOrId instanceof View) {
				view = (View) viewOrId;
				com.norteren.app.View.tryToSetupView(view, easy, scope, true);
			} else if(viewOrId instanceof Integer) {
				final LayoutInflater inflater = easy.activity.getLayoutInflater();
				view = inflater.inflate((Integer) viewOrId, null);
				com.norteren.app.View.tryToSetupView(view, easy, scope, true);
			} else {
				// Any other result, including null, fails the row with an error naming the actual
				// type.
				throw new AppError("Wrong type: expected View, got " + typeOf(viewOrId));
			}
		
			return view;
		}

		@Override
		public int getItemViewType(int position) { return 0; }
		
		@Override
		public View reuseView(View toReuse, Object data, int pos, Scope scope) {
			// The recycled view is ignored, so the action builds a new view for every row.
			return createView(data, pos, scope);
		}
		
	}
	
	public class TheListAdapter implements ListAdapter {
		private final Data data;
		private final ViewCreator viewCreator;
		private final Populate populate;
		/**
		 * Observers registered by the list widget; both the forwarder installed below and
		 * dataModified notify each of them.
		 */
		private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
		private String eventName;
		private Events.Handler eventHandler;

		public TheListAdapter(Data data, ViewCreator viewCreator, Populate populate, String eventName) {
			this.data = data;
			this.viewCreator = viewCreator;
			this.populate = populate;
			data.setObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					for(DataSetObserver o : observers) o.onChanged();
				}
				@Override
				public void onInvalidated() {
					for(DataSetObserver o : observers) o.onInvalidated();
				}
			});
			if(eventName != null) {
				this.eventName = eventName;
				eventHandler = new Events.Handler() {
					@Override
					public Object onEvent(String name, Object... args) {
						
						if(debug()) debug("Received event '" + TheListAdapter.this.eventName + "'");
						// The first event argument becomes the new data; with no arguments null is
						// passed, which ArrayData ignores.
						TheListAdapter.this.data.setData(args.length != 0 ? args[0] : null);
						// Observers are notified even when setData ignored the value.
						TheListAdapter.this.dataModified();
						
						return null;
					}
				};
				// The handler stays registered with the shared events until cleanup removes it.
				easy.events.addHandler(eventName, eventHandler);
			}
		}
		
		public void dataModified() {
			if(debug()) debug("Data modified, notifying " + observers.size() + " observers, data size=" + data.getCount());
			for(DataSetObserver o : observers) o.onChanged();
		}
		
		/**
		 * Removes the event handler at most once; later calls do nothing because the field is
		 * cleared.
		 */
		public void cleanup() {
			if(eventHandler != null) {
				easy.events.removeHandler(eventName, eventHandler);
				eventHandler = null;
			}
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observers.remove(observer);
		}

		@Override
		public int getCount() { return data.getCount(); }

		@Override
		public Object getItem(int position) { return data.getItem(position); }

		/**
		 * Ids are just positions, so they change when items shift; hence hasStableIds returns
		 * false.
		 */
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public boolean hasStableIds() { return false; }

		@Override
		public View getView(int pos, View view, ViewGroup group) {
			
			Object item = data.getItem(pos);
			
			// A fresh scope per row keeps one row's data and position from leaking into another;
			// AdapterData and AdapterPosition read these keys back.
			Scope scope = makeNewScope();
			
			scope.put("adapter", this);
			scope.put(AdapterData.DATA, item);
			scope.put(AdapterPosition.POSITION, pos);
			
			View view2;
			// Example: reuseViews false with a recycled view present still takes the createView
			// path; reuseViews null with a recycled view takes reuseView.
			if(view == null || (reuseViews != null && !reuseViews.getBoolean()))
				view2 = viewCreator.createView(item, pos, scope);
			else
				view2 = viewCreator.reuseView(view, item, pos, scope);
			// Populate runs after creation or reuse, so it always sees the final view and the same
			// row scope.
			if(populate != null) populate.populate(view2, item, pos, scope);
			return view2;
		}
		
		@Override
		public int getItemViewType(int position) { return viewCreator.getItemViewType(position); }

		@Override
		public int getViewTypeCount() { return viewCreator.getViewTypeCount(); }

		@Override
		public boolean isEmpty() { return data.getCount() == 0; }

		@Override
		public boolean areAllItemsEnabled() { return true; }

		@Override
		public boolean isEnabled(int position) { return true; }
		
	}
	
	public ListAdapter create(Scope scope) {
		// A null event name means no event handler is registered.
		final String dataModifiedEvent = evalToString(Adapter.this.dataModifiedEvent, null, scope);
		return new TheListAdapter(getData(scope), getViewCreator(scope), getPopulate(scope), dataModifiedEvent);
	}
	
	public Data getData(Scope scope) {
		Object data = executeIfAction(Adapter.this.data, scope);
		// Accepts a JavaScript array, a Java array or a Collection; anything else, including null,
		// gives null, which ArrayData turns into an empty list. A Java array is used as the same
		// reference, not copied.
		final Object[] arr =
			data instanceof NativeArray ? ((NativeArray) data).toArray() :
			data instanceof Object[] ? (Object[]) data :
			data instanceof Collection ? ((Collection<?>) data).toArray() :
			null;
		return new ArrayData(arr);
	}
	
	public ViewCreator getViewCreator(Scope scope) {
		// The layout field is always treated as an action; the scope argument is not used.
		return new ActionViewCreator(layout);
	}
	
	public Populate getPopulate(Scope scope) {
		if(populate instanceof Populate) return (Populate) populate;
		if(populate instanceof Action) return new ItemPopulate((Action) populate);
		return null;
	}

	@Override
	public Object execute(Scope scope) {
		ListAdapter result = create(scope);
		// The adapter becomes the scope result so the calling script can attach it to a list.
		scope.putResult(result);
		return scope.result();
	}

}
