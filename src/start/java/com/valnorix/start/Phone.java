// The start: runs the app on Robolectric (its host here) as one phone, driven by commands typed on standard input.
package com.valnorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric builds the app from its manifest (Session, then the launcher MainActivity) and this
 * class plays the rest of the device: it starts the activities and services the app asks for, turns
 * the main looper with the clock, fires due alarms, and does what a person does on the screen.
 * Commands, one a line: show | tap NAME[#N] [ITEM] | long NAME[#N] [ITEM] | type NAME[#N] TEXT |
 * back | menu [TITLE] | contact NAME NUMBER | wait SECONDS | png FILE | quit. NAME is a view's id name or its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	private static final String BillingAction = "com.android.vending.billing.InAppBillingService.BIND";

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<Activity, IntentForResult> startedForResult = new HashMap<>();
	private final Map<Activity, Activity> callers = new HashMap<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
	private Application app;
	private long lastStep;
	private int toastsSeen;
	private int logsSeen;
	private Dialog lastDialog;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Session.DEBUG = true;
		// The device has a storage card and an address book (empty until the contact command fills it).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AddressBook.Install();
		// A person accepts the permission prompts; the Play Store's billing service is the stand-in.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ServiceController<InAppBillingService> billing = Robolectric.buildService(InAppBillingService.class).create();
		Intent billingIntent = new Intent(BillingAction).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billingIntent,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing.get().onBind(billingIntent));

		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					input.put(line);
				}
			} catch (Exception e) {
				// standard input closed
			}
			input.add("quit");
		});
		reader.setDaemon(true);
		reader.start();

		lastStep = System.currentTimeMillis();
		Launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class), null, null);
		say("ready");
		while (true) {
			String line = input.poll(50, TimeUnit.MILLISECONDS);
			Step();
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			line = line.trim();
			System.out.println("> " + line);
			if (line.equals("quit")) {
				break;
			}
			try {
				Do(line);
			} catch (Exception e) {
				say("error: " + e);
			}
			Step();
		}
	}

	/** One turn of the device: the clock and the main looper, then what the app asked for meanwhile. */
	private void Step() throws Exception {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastStep)));
		lastStep = now;
		FireDueAlarms();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			StartService(intent);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = services.remove(Class.forName(intent.getComponent().getClassName()));
			if (service != null) {
				service.destroy();
			}
		}
		for (IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null;) {
			Launch(next.intent, Top(), next.requestCode >= 0 ? next : null);
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get().isFinishing()) {
				Finish(activities.remove(i), i == activities.size());
			}
		}
		PrintLog();
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShownDialog();
		if (dialog != null && dialog != lastDialog) {
			say("dialog:");
			Print(dialog.getWindow().getDecorView(), "  ");
		}
		lastDialog = dialog;
	}

	private Activity Top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Starts an activity as the system does: the one below pauses, the new one comes up, the one below stops. */
	private void Launch(Intent intent, Activity caller, IntentForResult forResult) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		for (int i = 0; i < activities.size(); i++) {
			ActivityController<? extends Activity> existing = activities.get(i);
			boolean singleTask = type == MainActivity.class
					|| (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
			if (existing.get().getClass() == type && singleTask) {
				activities.remove(i);
				if (i == activities.size()) {
					activities.add(existing);
					existing.newIntent(intent);
				} else {
					activities.get(activities.size() - 1).pause().stop();
					activities.add(existing);
					existing.newIntent(intent).restart().resume();
				}
				say("screen: " + type.getSimpleName());
				return;
			}
		}
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).stop();
		}
		activities.add(controller);
		if (caller != null) {
			callers.put(controller.get(), caller);
			if (forResult != null) {
				startedForResult.put(controller.get(), forResult);
			}
		}
		say("screen: " + type.getSimpleName());
	}

	/** A finished activity goes; its result reaches the one that asked for it, and the one below comes back. */
	private void Finish(ActivityController<? extends Activity> controller, boolean wasTop) {
		Activity gone = controller.get();
		if (wasTop) {
			controller.pause().stop();
		}
		controller.destroy();
		IntentForResult forResult = startedForResult.remove(gone);
		Activity caller = callers.remove(gone);
		if (forResult != null && caller != null && !caller.isDestroyed()) {
			shadowOf(caller).receiveResult(forResult.intent, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
		}
		if (activities.isEmpty()) {
			say("screen: none (the app has no activity left)");
		} else if (wasTop) {
			ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
			below.restart().resume();
			say("screen: " + below.get().getClass().getSimpleName());
		}
	}

	private void StartService(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type, intent).create();
			services.put(type, service);
			IBinder binder = service.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
						new ComponentName(app, type), binder);
			}
			say("service: " + type.getSimpleName());
		}
		service.withIntent(intent).startCommand(0, services.size());
	}

	private void FireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.getTriggerAtMs() <= now) {
				alarms.fireAlarm(alarm);
			}
		}
	}

	private void PrintLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsSeen < logs.size(); logsSeen++) {
			ShadowLog.LogItem item = logs.get(logsSeen);
			if (item.type >= Log.WARN) {
				String tag = item.tag.substring(item.tag.lastIndexOf('.') + 1);
				System.out.println("  log " + tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
			}
		}
	}

	private Dialog ShownDialog() {
		Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return latest != null && latest.isShowing() ? latest : null;
	}

	private void Do(String line) throws Exception {
		String[] words = line.split("\\s+", 3);
		String command = words[0];
		Activity top = Top();
		switch (command) {
			case "show":
				say("screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
				for (View root : Roots()) {
					Print(root, "  ");
				}
				break;
			case "tap":
			case "long": {
				// A label of two words ("End call") unless the second is a list's row.
				boolean label = words.length > 2 && !words[2].trim().matches("\\d+");
				View view = Find(label ? words[1] + " " + words[2].trim() : words[1]);
				if (words.length > 2 && view instanceof AdapterView) {
					ClickItem((AdapterView<?>) view, Integer.parseInt(words[2].trim()), command.equals("long"));
				} else if (command.equals("long")) {
					view.performLongClick();
				} else {
					// A touch on a label goes to the first view under it that takes clicks (a tab's indicator).
					while (!view.isClickable() && view.getParent() instanceof View) {
						view = (View) view.getParent();
					}
					view.performClick();
				}
				break;
			}
			case "type": {
				TextView field = (TextView) Find(words[1]);
				field.setText(words.length > 2 ? words[2] : "");
				break;
			}
			case "back":
				if (ShownDialog() != null) {
					ShownDialog().onBackPressed();
				} else if (top != null) {
					top.onBackPressed();
				}
				break;
			case "menu": {
				Menu menu = new RoboMenu(top);
				top.onCreateOptionsMenu(menu);
				top.onPrepareOptionsMenu(menu);
				String title = line.substring(command.length()).trim();
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (title.isEmpty()) {
						say("menu item: " + item.getTitle());
					} else if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
						top.onOptionsItemSelected(item);
					}
				}
				break;
			}
			case "wait": {
				long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
				while (System.currentTimeMillis() < until) {
					Thread.sleep(50);
					Step();
				}
				break;
			}
			case "launch":
				// The app's icon on the home screen.
				Launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class), null, null);
				break;
			case "contact":
				// The address book app: a person with one phone number.
				AddressBook.Add(System.currentTimeMillis(), words[1], words[2]);
				app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
				break;
			case "png":
				SavePng(words[1]);
				break;
			default:
				say("commands: show | tap NAME[#N] [ITEM] | long NAME[#N] [ITEM] | type NAME[#N] TEXT | back | menu [TITLE] | contact NAME NUMBER | wait SECONDS | png FILE | quit");
		}
	}

	private void ClickItem(AdapterView<?> list, int position, boolean longPress) {
		View row = list.getAdapter().getView(position, null, list);
		long id = list.getAdapter().getItemId(position);
		if (!longPress) {
			list.performItemClick(row, position, id);
		} else if (list.getOnItemLongClickListener() != null) {
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
		}
	}

	/** The windows a person sees: the top activity's, then the dialogs and pop-ups it shows. */
	private List<View> Roots() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		Field field = global.getDeclaredField("mViews");
		field.setAccessible(true);
		List<View> roots = new ArrayList<>();
		for (Object root : new ArrayList<>((List<?>) field.get(instance))) {
			View view = (View) root;
			Context context = view.getContext();
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			for (ActivityController<? extends Activity> controller : activities) {
				if (controller.get().getWindow().getDecorView() == view) {
					context = controller.get();
				}
			}
			if ((!(context instanceof Activity) || context == Top()) && view.isShown()) {
				roots.add(view);
			}
		}
		return roots;
	}

	/** A view by its id name or its text, the topmost window first; NAME#N takes the N-th match. */
	private View Find(String name) throws Exception {
		int index = 0;
		if (name.matches(".*#\\d+")) {
			index = Integer.parseInt(name.substring(name.lastIndexOf('#') + 1));
			name = name.substring(0, name.lastIndexOf('#'));
		}
		List<View> found = new ArrayList<>();
		List<View> roots = Roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			Collect(roots.get(i), name, found);
		}
		if (found.size() <= index) {
			throw new IllegalArgumentException("no view " + name + (index > 0 ? "#" + index : "") + " on the screen");
		}
		return found.get(index);
	}

	private void Collect(View view, String name, List<View> found) {
		if (!view.isShown()) {
			return;
		}
		if (name.equals(IdName(view))
				|| (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			// A frame stacks its children: the last one is on top, so it is looked at first.
			ViewGroup group = (ViewGroup) view;
			boolean stacked = view instanceof FrameLayout && !(view instanceof ScrollView);
			for (int i = 0; i < group.getChildCount(); i++) {
				Collect(group.getChildAt(stacked ? group.getChildCount() - 1 - i : i), name, found);
			}
		}
	}

	private String IdName(View view) {
		if (view.getId() == View.NO_ID) {
			return "";
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "";
		}
	}

	/** Each shown view that has an id or a text, indented by depth. */
	private void Print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = IdName(view);
		String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : "";
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
					+ (text.isEmpty() ? "" : " \"" + text + "\"") + state + (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof AdapterView) {
			System.out.println(indent + "  (" + ((AdapterView<?>) view).getCount() + " items)");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private void SavePng(String file) throws Exception {
		List<View> roots = Roots();
		View base = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : roots) {
			canvas.save();
			canvas.translate((base.getWidth() - root.getWidth()) / 2f, root == base ? 0 : (base.getHeight() - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("saved " + file);
	}

	private static void say(String text) {
		System.out.println("[phone] " + text);
	}
}
