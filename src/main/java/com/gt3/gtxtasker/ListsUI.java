/*
 * Drives the side panel of the task screen. A single instance tied to the application object keeps
 * the current activity and wires the panel's five collapsible sections (lists, due date, labels,
 * importance, search). Taps on the panel either select a real list or apply a filtered "dynalist"
 * view of the tasks. setActions must run before most other methods, because it stores the activity
 * they look up views in, and getInstance must get a context that casts to GTXTaskerApplication.
 * Sections open and close by animating their layout weights, a static flag blocks new taps while
 * an expand runs, and the panel background is a downsampled, RenderScript-blurred wallpaper cached
 * on the application object.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

public class ListsUI
{

	/**
	 * Length in milliseconds of both the expand and the collapse animation; since they run
	 * together, they also end together.
	 */
	private static int panelAnimationDuration = 220;
	/**
	 * Set when an expand starts and cleared by onAnimationEnd of either the expand or the collapse
	 * animation; while true, setToExpand ignores taps.
	 */
	private static boolean animRunning = false;
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ListsUI instance = null;
	private Activity activity;
	private DynamicListView lists_listsList;
	/**
	 * Title of the current filter, set by dynalistOnClick and also shown in the action bar.
	 */
	public String dynalistName = "";
	/**
	 * Shown in the tasks' empty view when the chosen filter matches nothing; each dynalistOnClick
	 * branch replaces it.
	 */
	public String noTasksString = "There are no tasks in this list.";
	private GTXTaskerApplication App;

	/**
	 * Only the first call's context is used to build the instance; later contexts are ignored.
	 */
	public static ListsUI getInstance(Context context)
	{
		if (instance == null) instance = new ListsUI(context);
		return instance;
	}

	private ListsUI(Context context)
	{
		// The cast throws ClassCastException unless the context is the application object.
		App = (GTXTaskerApplication)context;
	}

	/**
	 * Shows the action menu for the list at App.Lists.selected, placed near the tap point x,y.
	 * Each item dismisses the popup first, then opens a dialog or screen that acts on that
	 * selected list.
	 */
	public void showListMenu(float x, float y)
	{
		int width = Tools.dpToPixels(180, this.activity);
		int height = Tools.dpToPixels(200, this.activity);
		// A locked list hides the rename and delete rows, so the popup shrinks from 200dp to 136dp
		// to fit the rows that remain.
		if (App.Lists.isLocked()) height = Tools.dpToPixels(136, this.activity);

		LinearLayout viewGroup = (LinearLayout)this.activity.findViewById(R.id.lists_mainContainerLayout);
		LayoutInflater layoutInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.list_popup_menu, viewGroup, false);
		final TextView rename = (TextView)layout.findViewById(R.id.rename);
		final TextView share = (TextView)layout.findViewById(R.id.share);
		final TextView deleteDone = (TextView)layout.findViewById(R.id.deleteDone);
		final TextView empty = (TextView)layout.findViewById(R.id.empty);
		final TextView delete = (TextView)layout.findViewById(R.id.delete);
		if (App.Lists.isLocked())
		{
			rename.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
		}
		else
		{
			rename.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
		}
		// creating the pop up
		final PopupWindow popup = new PopupWindow(this.activity);
		popup.setContentView(layout);
		popup.setWidth(width);
		popup.setHeight(height);
		// A background drawable is set so the outside-touch setting can dismiss the popup.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);

		rename.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popup.dismiss();
				// The dialog is prefilled with the current list name (last argument). An empty
				// entry shows a message and leaves the name unchanged.
				new TextInput(activity, "Rename list:", new Tools.stringCallback()
				{
					@Override
					public void onOk(String val)
					{
						if (val.equals(""))
						{
							Tools.messageBox(activity, "Please enter list name!");
						}
						else
						{
							App.Lists.rename(val);
						}
					}
				}, "{fa-check} Rename list", null, App.Lists.records.get(App.Lists.selected).name);
			}
		});

		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popup.dismiss();
				// Only pro users can share. SettingsOptions gets the layout, the title and the
				// name of its init callback as intent extras.
				if (App.Options.User.isPro)
				{
					Intent intent = new Intent(activity, SettingsOptions.class);
					intent.putExtra("layout", R.layout.activity_options_shared);
					intent.putExtra("title", "Share list " + App.Lists.records.get(App.Lists.selected).name);
					intent.putExtra("initCallback", "initSharedLists");
					activity.startActivity(intent);
				}
				else
				{
					new onlyInPro(activity);
				}
			}
		});

		deleteDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popup.dismiss();
				// The tasks are deleted only if the user confirms in the box.
				new ConfirmBox(activity, "Delete done tasks in \"" + App.Lists.records.get(App.Lists.selected).name + "\"?", new Tools.stringCallback()
				{
					@Override
					public void onOk(String val)
					{
						App.Lists.deleteDone();
					}
				}, null, null);
			}
		});

		empty.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popup.dismiss();
				new ConfirmBox(activity, "Delete all tasks in \"" + App.Lists.records.get(App.Lists.selected).name + "\"?\n{fa-exclamation-triangle} This cannot be undone!", new Tools.stringCallback()
				{
					@Override
					public void onOk(String val)
					{
						App.Lists.deleteAllInList();
					}
				}, null, null);
			}
		});

		delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popup.dismiss();
				new ConfirmBox(activity, "Delete list \"" + App.Lists.records.get(App.Lists.selected).name + "\"?\nAll tasks in this list will also be deleted.\n{fa-exclamation-triangle} This cannot be undone!", new Tools.stringCallback()
				{
					@Override
					public void onOk(String val)
					{
						App.Lists.delete();
					}
				}, null, null);
			}
		});

		// Places the popup's left edge at x − width + 43dp, so its right edge sits 43dp right of
		// the tap. With a 180dp width, the left edge lands 137dp left of x and the top 27dp below
		// y.
		final int OFFSET_X = -width + Tools.dpToPixels(43, this.activity);
		final int OFFSET_Y = Tools.dpToPixels(27, this.activity);

		popup.showAtLocation(layout, Gravity.NO_GRAVITY, (int)Math.floor(x) + OFFSET_X, (int)Math.floor(y) + OFFSET_Y);

	}

	/**
	 * Returns {list title, count text} from the custom action bar view. Both stay "" if no
	 * activity is stored, there is no action bar, or any lookup throws. The result can be restored
	 * later with updateActionBar(String[]).
	 */
	public String[] getActionBarText()
	{
		String value[] = {"", ""};
		try
		{
			if (this.activity != null)
			{
				ActionBar actionBar = ((AppCompatActivity)this.activity).getSupportActionBar();
				if (actionBar != null)
				{
					View layout = actionBar.getCustomView();
					TextView actionBar_list = (TextView)layout.findViewById(R.id.actionBar_list);
					TextView actionBar_count = (TextView)layout.findViewById(R.id.actionBar_count);
					value[0] = actionBar_list.getText().toString();
					value[1] = actionBar_count.getText().toString();
				}
			}
		}
		catch (Exception exc)
		{
		}
		return value;
	}

	/**
	 * Writes the two strings back unchanged, with no uppercasing. An array shorter than two sets
	 * what it can, and the exception is swallowed.
	 */
	public void updateActionBar(String[] text)
	{
		try
		{
			if (this.activity != null)
			{
				ActionBar actionBar = ((AppCompatActivity)this.activity).getSupportActionBar();
				if (actionBar != null)
				{
					View layout = actionBar.getCustomView();
					TextView actionBar_list = (TextView)layout.findViewById(R.id.actionBar_list);
					TextView actionBar_count = (TextView)layout.findViewById(R.id.actionBar_count);
					actionBar_list.setText(text[0]);
					actionBar_count.setText(text[1]);
				}
			}
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Shows the list name in upper case plus an active-task count. For example, 0 gives "No active
	 * tasks", 1 gives "1 active task" and 5 gives "5 active tasks". A null name throws inside the
	 * try, so nothing changes.
	 */
	public void updateActionBar(String listName, int count)
	{
		try
		{
			if (this.activity != null)
			{
				ActionBar actionBar = ((AppCompatActivity)this.activity).getSupportActionBar();
				if (actionBar != null)
				{
					View layout = actionBar.getCustomView();
					TextView actionBar_list = (TextView)layout.findViewById(R.id.actionBar_list);
					TextView actionBar_count = (TextView)layout.findViewById(R.id.actionBar_count);
					actionBar_list.setText(listName.toUpperCase());
					String count_str = "";
					if (count == 0) count_str = "No active tasks";
					else if (count == 1) count_str = "1 active task";
					else count_str = Integer.toString(count) + " active tasks";
					actionBar_count.setText(count_str);
				}
			}
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Must run after the activity's layout and its action bar custom view exist. It stores the
	 * activity for the other methods and wires the section headers, the add-list button, the
	 * draggable lists view, the background and the action bar tap.
	 */
	public void setActions(final Context context)
	{
		activity = (Activity)context;

		final TextView lists_listsText = (TextView)activity.findViewById(R.id.lists_listsText);
		final TextView lists_dueDateText = (TextView)activity.findViewById(R.id.lists_dueDateText);
		final TextView lists_labelsText = (TextView)activity.findViewById(R.id.lists_labelsText);
		final TextView lists_importanceText = (TextView)activity.findViewById(R.id.lists_importanceText);
		final TextView lists_searchText = (TextView)activity.findViewById(R.id.lists_searchText);
		final LinearLayout lists_listsContainer = (LinearLayout)activity.findViewById(R.id.lists_listsContainer);
		final LinearLayout lists_dueDateContainer = (LinearLayout)activity.findViewById(R.id.lists_dueDateContainer);
		final LinearLayout lists_labelsContainer = (LinearLayout)activity.findViewById(R.id.lists_labelsContainer);
		final LinearLayout lists_importanceContainer = (LinearLayout)activity.findViewById(R.id.lists_importanceContainer);
		final LinearLayout lists_searchContainer = (LinearLayout)activity.findViewById(R.id.lists_searchContainer);

		lists_listsText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setToExpand(activity, lists_listsContainer);
			}
		});

		lists_dueDateText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setToExpand(activity, lists_dueDateContainer);
			}
		});

		lists_labelsText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setToExpand(activity, lists_labelsContainer);
			}
		});

		lists_importanceText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setToExpand(activity, lists_importanceContainer);
			}
		});

		lists_searchText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setToExpand(activity, lists_searchContainer);
			}
		});

		IconButton lists_addList = (IconButton)activity.findViewById(R.id.lists_addList);
		lists_addList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// An empty name is rejected with a message, so no list is added.
				new TextInput(context, "Add a list:", new Tools.stringCallback()
				{
					@Override
					public void onOk(String val)
					{
						if (val.equals(""))
						{
							Tools.messageBox(context, "Please enter list name!");
						}
						else
						{
							App.Lists.add(val);
						}
					}
				}, null, null);
			}
		});

		lists_listsList = (DynamicListView)activity.findViewById(R.id.lists_listsList);
		// App.Lists is itself the adapter; selectList later casts the adapter back to LISTS.
		lists_listsList.setAdapter(App.Lists);

		// If drag-and-drop setup throws, the list still shows, but it cannot be reordered.
		try
		{
			lists_listsList.enableDragAndDrop();
			lists_listsList.setOnItemMovedListener(new OnItemMovedListener()
			{

				@Override
				public void onItemMoved(int originalPosition, int newPosition)
				{
					// The adapter is asked to record the new order and is then redrawn.
					App.Lists.setPositions();
					App.Lists.notifyDataSetChanged();
				}
			});
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		setBlurredBackground();

		App.Lists.updateActionBar();
		LinearLayout actionBar_container = null;

		View layout = ((AppCompatActivity)activity).getSupportActionBar().getCustomView();
		actionBar_container = (LinearLayout)layout.findViewById(R.id.actionBar_container);
		actionBar_container.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In orientation 0 the tap toggles the sliding menu. If the menu is then showing
				// and no real list is selected (a dynalist sets selected to -1), the lists section
				// is opened so one can be picked.
				if (GTXTaskerApplication.currentOrientation == 0) App.slidingMenu.toggle(true);
				if (App.slidingMenu.isMenuShowing() && App.Lists.selected < 0) setToExpand(activity, lists_listsContainer);
			}
		});

	}

	/**
	 * Switches from any dynalist back to a real list: it clears dynalist highlights and counts,
	 * shows quick-add and marks the position as selected in the adapter.
	 */
	public void selectList(int position)
	{
		unselectDynalists();
		App.tasksUI.quickAdd.setVisibility(View.VISIBLE);
		((LISTS)lists_listsList.getAdapter()).setSelected(position);
		// Removes the empty view that dynalistOnClick installs, so the dynalist "no tasks" message
		// does not appear for a real list.
		App.tasksUI.tasks_tasksList.setEmptyView(null);

		// A menu opened from the widget sends the activity to the back and closes the sliding menu
		// without animation. Every other state is reset to MAIN below.
		if (App.appState == GTXTaskerApplication.APPSTATE.LEFTMENU_OPEN_FROM_WIDGET)
		{
			App.sendToBack(activity);
			App.slidingMenu.toggle(false);
		}
		else if (GTXTaskerApplication.currentOrientation == 0)
		{
			App.slidingMenu.toggle(true);
		}

		// Runs on both paths, so a widget-opened menu also returns to MAIN.
		App.appState = GTXTaskerApplication.APPSTATE.MAIN;
	}

	/**
	 * Keeps any cached blurred bitmap; only builds one if none exists.
	 */
	public void setBlurredBackground()
	{
		setBlurredBackground(false);
	}

	/**
	 * Runs 400 ms later on the calling thread's looper. It builds the blurred bitmap only if none
	 * is cached or the cached one was recycled; eraseBlurred recycles it first, forcing a rebuild
	 * from App.Options.currentWallpaper.
	 */
	public void setBlurredBackground(final boolean eraseBlurred)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{

					if (eraseBlurred)
					{
						try
						{
							if (App.blurredBackground != null && !App.blurredBackground.isRecycled())
							{
								App.blurredBackground.recycle();
								App.blurredBackground = null;
							}
						}
						catch (Exception exc)
						{
						}
					}

					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// Decodes at 1/8 width and height, which is 1/64 of the pixels. For example, a
					// 1080×1920 image becomes 135×240, so both memory and blur cost drop.
					bmOptions.inSampleSize = 8;

					try
					{
						if (App.blurredBackground == null || App.blurredBackground.isRecycled())
						{
							App.blurredBackground = BitmapFactory.decodeResource(activity.getResources(), App.Options.currentWallpaper, bmOptions);
							RenderScript rs = RenderScript.create(activity);
							Allocation input = Allocation.createFromBitmap(rs, App.blurredBackground, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
							Allocation output = Allocation.createTyped(rs, input.getType());
							ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
							// The radius is in pixels of the downsampled bitmap, so the blur looks
							// about eight times wider on screen.
							script.setRadius(8f);
							script.setInput(input);
							script.forEach(output);
							// The blurred pixels overwrite the same bitmap, so the cache now holds
							// the blurred version.
							output.copyTo(App.blurredBackground);
							rs.destroy();
						}
						ImageView lists_mainContainer = (ImageView)activity.findViewById(R.id.lists_mainContainer);
						lists_mainContainer.setImageBitmap(App.blurredBackground);
					}
					catch (Exception exc2)
					{
						// blur failed, fall back to the plain downsampled wallpaper
						try
						{
							// Any half-built bitmap is dropped, and the wallpaper is decoded again
							// without the blur.
							if (App.blurredBackground != null && !App.blurredBackground.isRecycled()) App.blurredBackground.recycle();
							App.blurredBackground = BitmapFactory.decodeResource(activity.getResources(), App.Options.currentWallpaper, bmOptions);
							ImageView lists_mainContainer = (ImageView)activity.findViewById(R.id.lists_mainContainer);
							lists_mainContainer.setImageBitmap(App.blurredBackground);
						}
						catch (Exception exc)
						{
						}
						exc2.printStackTrace();
					}
				}
				catch (Exception exc)
				{
				}
			}
		}, 400);
	}

	/**
	 * Animates one LinearLayout child's layout weight from a start value to an end value. Weight 0
	 * means a collapsed section and 1 an open one.
	 */
	private static class ExpandAnimation extends Animation
	{
		private final float mStartWeight;
		private final float mDeltaWeight;
		private final LinearLayout mContent;

		public ExpandAnimation(float startWeight, float endWeight, LinearLayout content)
		{
			mStartWeight = startWeight;
			mDeltaWeight = endWeight - startWeight;
			mContent = content;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mContent.getLayoutParams();
			// Linear in the interpolated time. For example, going from 0 to 1, an interpolatedTime
			// of 0.5 gives weight 0.5.
			lp.weight = mStartWeight + (mDeltaWeight * interpolatedTime);
			mContent.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeBounds()
		{
			// True because changing the weight resizes the view and its siblings.
			return true;
		}
	}

	/**
	 * Opens content only if its weight is exactly 0, so tapping an open section does nothing. It
	 * also collapses the first other open section, and ignores taps while an expand is running.
	 */
	public void setToExpand(Activity context, LinearLayout content)
	{
		if (animRunning) return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)content.getLayoutParams();
		if (lp.weight == 0)
		{
			animRunning = true;
			Animation animation = new ExpandAnimation(0, 1f, content);
			animation.setDuration(panelAnimationDuration);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			content.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					animRunning = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			// Called after startAnimation but before its first frame applies, so content still has
			// weight 0 and setToCollapse skips it. The collapse then runs alongside the expand
			// with the same duration.
			setToCollapse(context);
		}
	}

	/**
	 * Forwards to the lists view; this does nothing before setActions, and errors are ignored.
	 */
	public void startDragging(int position)
	{
		try
		{
			if (lists_listsList != null) lists_listsList.startDragging(position);
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Checks the sections in the fixed order lists, due date, labels, importance, search, and
	 * collapses only the first one with weight above 0. Its end also clears animRunning.
	 */
	private void setToCollapse(Activity context)
	{
		LinearLayout toCollapse = null;
		LinearLayout lists_listsContainer = (LinearLayout)context.findViewById(R.id.lists_listsContainer);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lists_listsContainer.getLayoutParams();

		if (lp.weight > 0) toCollapse = lists_listsContainer;
		else
		{
			LinearLayout lists_dueDateContainer = (LinearLayout)context.findViewById(R.id.lists_dueDateContainer);
			lp = (LinearLayout.LayoutParams)lists_dueDateContainer.getLayoutParams();
			if (lp.weight > 0) toCollapse = lists_dueDateContainer;
			else
			{
				LinearLayout lists_labelsContainer = (LinearLayout)context.findViewById(R.id.lists_labelsContainer);
				lp = (LinearLayout.LayoutParams)lists_labelsContainer.getLayoutParams();
				if (lp.weight > 0) toCollapse = lists_labelsContainer;
				else
				{
					LinearLayout lists_importanceContainer = (LinearLayout)context.findViewById(R.id.lists_importanceContainer);
					lp = (LinearLayout.LayoutParams)lists_importanceContainer.getLayoutParams();
					if (lp.weight > 0) toCollapse = lists_importanceContainer;
					else
					{
						LinearLayout lists_searchContainer = (LinearLayout)context.findViewById(R.id.lists_searchContainer);
						lp = (LinearLayout.LayoutParams)lists_searchContainer.getLayoutParams();
						if (lp.weight > 0) toCollapse = lists_searchContainer;
					}
				}
			}
		}

		if (toCollapse != null)
		{
			Animation animation = new ExpandAnimation(1f, 0, toCollapse);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(panelAnimationDuration);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					animRunning = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			toCollapse.startAnimation(animation);
		}
	}

	/**
	 * The tapped row's tag picks the filter. For search, fewer than 3 trimmed characters shows a
	 * message and returns before any state changes. Otherwise it deselects real lists (selected
	 * -1), hides completed tasks and quick-add, clears old highlights, then filters, updates the
	 * title and shows the count.
	 */
	public void dynalistOnClick(View v)
	{
		String tag = (String)v.getTag();

		if (tag.equals("search"))
		{
			EditText searchText = (EditText)activity.findViewById(R.id.dynalists_searchText);
			String text = searchText.getText().toString().trim();
			if (text.length() <= 2)
			{
				Tools.messageBox(activity, "Please enter search string!\nThe text must be at least 3 characters long.");
				return;
			}
		}

		App.tasksUI.tasks_tasksList.setEmptyView(App.tasksUI.noTasks);
		App.Lists.setSelected(-1);
		App.Tasks.showCompleted(false);
		App.tasksUI.quickAdd.setVisibility(View.GONE);
		unselectDynalists();
		// The search row is neither highlighted nor given a count.
		if (!tag.equals("search")) ((LinearLayout)v).setBackgroundColor(0xFF42ADDA);

		int count = 0;
		switch (tag)
		{
			case "due_today":
				count = App.Tasks.dynalists_due("checkDueToday");
				dynalistName = "due today";
				updateActionBar(dynalistName, count);
				noTasksString = "Congratulations! There are no tasks due today!";
				break;
			case "due_tomorrow":
				count = App.Tasks.dynalists_due("checkDueTomorrow");
				dynalistName = "due tomorrow";
				updateActionBar("due tomorrow", count);
				noTasksString = "Congratulations! There are no tasks due tomorrow!";
				break;
			case "due_week":
				count = App.Tasks.dynalists_due("checkDueWeek");
				dynalistName = "due within one week";
				updateActionBar("due within one week", count);
				noTasksString = "Congratulations! There are no tasks due within one week!";
				break;
			case "due_month":
				count = App.Tasks.dynalists_due("checkDueMonth");
				dynalistName = "due within one month";
				updateActionBar("due within one month", count);
				noTasksString = "Congratulations! There are no tasks due within one month!";
				break;
			case "due_more":
				count = App.Tasks.dynalists_due("checkDueMore");
				dynalistName = "due after more than a month";
				updateActionBar("due after more than a month", count);
				noTasksString = "Congratulations! There are no tasks due after more than a month!";
				break;
			case "due_past":
				count = App.Tasks.dynalists_due("checkDuePast");
				dynalistName = "past due";
				updateActionBar("past due", count);
				noTasksString = "Congratulations! There are no tasks overdue!";
				break;
			case "importance2":
				count = App.Tasks.dynalists_importance(2);
				dynalistName = "urgent";
				updateActionBar("urgent", count);
				noTasksString = "There are no urgent tasks!";
				break;
			case "importance1":
				count = App.Tasks.dynalists_importance(1);
				dynalistName = "important";
				updateActionBar("important", count);
				noTasksString = "There are no important tasks!";
				break;
			case "importance0":
				count = App.Tasks.dynalists_importance(0);
				dynalistName = "normal importance";
				updateActionBar("normal importance", count);
				noTasksString = "There are no normal importance tasks.";
				break;
			case "importance_1":
				count = App.Tasks.dynalists_importance(-1);
				dynalistName = "less important";
				updateActionBar("less important", count);
				noTasksString = "There are no less important tasks.";
				break;
			case "label1":
			case "label2":
			case "label3":
			case "label4":
			case "label5":
			case "label6":
				// Takes the digit after "label". For example, "label3" gives 3, whose name is at
				// labels index 2.
				int label = Integer.parseInt(tag.substring(5, 6));
				count = App.Tasks.dynalists_label(label);
				try
				{
					// If the label lookup throws, the title and action bar keep their previous
					// values and only the empty-view text falls back.
					dynalistName = (String)App.Options.labels.get(label - 1);
					updateActionBar((String)App.Options.labels.get(label - 1), count);
					noTasksString = "There are no tasks labeled " + App.Options.labels.get(label - 1);
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
					noTasksString = "There are no tasks.";
				}
				break;
			case "search":
				EditText searchText = (EditText)activity.findViewById(R.id.dynalists_searchText);
				String text = searchText.getText().toString().trim();
				count = App.Tasks.dynalists_search(text);
				dynalistName = "search";
				updateActionBar("search", count);
				noTasksString = "No tasks found.";
				break;
		}

		// With no matches the empty view shows the filter's message; otherwise it is blanked and
		// hidden.
		if (count == 0)
		{
			App.tasksUI.noTasks.setText(noTasksString);
			App.tasksUI.noTasks.setVisibility(View.VISIBLE);
		}
		else
		{
			App.tasksUI.noTasks.setText("");
			App.tasksUI.noTasks.setVisibility(View.GONE);
		}

		// The count goes into the row's second child, which unselectDynalists later clears.
		if (!tag.equals("search")) ((TextView)((LinearLayout)v).getChildAt(1)).setText(Integer.toString(count));

		// Closes the menu as selectList does, but appState is not reset here.
		if (App.appState == GTXTaskerApplication.APPSTATE.LEFTMENU_OPEN_FROM_WIDGET)
		{
			App.sendToBack(activity);
			App.slidingMenu.toggle(false);
		}
		else if (GTXTaskerApplication.currentOrientation == 0)
		{
			App.slidingMenu.toggle(true);
		}
	}

	/**
	 * Resets every row in the due date, labels and importance sections. Each row gets the same
	 * blue with zero alpha, which makes it transparent, and its count text is cleared. Each row
	 * must be a LinearLayout whose second child is a TextView.
	 */
	public void unselectDynalists()
	{
		LinearLayout[] containers = new LinearLayout[3];
		containers[0] = (LinearLayout)activity.findViewById(R.id.lists_dueDateContainer);
		containers[1] = (LinearLayout)activity.findViewById(R.id.lists_labelsContainer);
		containers[2] = (LinearLayout)activity.findViewById(R.id.lists_importanceContainer);
		for (LinearLayout container : containers)
		{
			int dynalistCount = container.getChildCount();
			for (int i = 0; i < dynalistCount; i++)
			{
				container.getChildAt(i).setBackgroundColor(0x0042ADDA);
				((TextView)((LinearLayout)container.getChildAt(i)).getChildAt(1)).setText("");
			}
		}
	}

	public void setLabelsForDynalists()
	{
		// Uses the activity stored by the last setActions or setLabelsForDynalists call.
		setLabelsForDynalists(this.activity);
	}

	/**
	 * Replaces the stored activity, then copies each label name into one of six label rows, using
	 * "" for a missing entry. With more than six labels, the seventh index throws after six are
	 * set, and the exception is caught.
	 */
	public void setLabelsForDynalists(Context context)
	{
		activity = (Activity)context;
		try
		{
			int[] labelLists = new int[]{R.id.dynalists_labelsLabel1, R.id.dynalists_labelsLabel2, R.id.dynalists_labelsLabel3, R.id.dynalists_labelsLabel4, R.id.dynalists_labelsLabel5, R.id.dynalists_labelsLabel6};
			TextView dynaLabel;
			if (activity != null)
			{
				for (int i = 0; i < App.Options.labels.length(); i++)
				{
					dynaLabel = (TextView)activity.findViewById(labelLists[i]);
					dynaLabel.setText(App.Options.labels.optString(i, ""));
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

}
