// The start: runs the app on Robolectric (its host here) as one phone, driven by commands typed on standard input.
package com.valnorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric builds the app from its manifest (Session, then the launcher MainActivity) and this
 * class plays the rest of the device: it starts the activities and services the app asks for, turns
 * the main looper with the clock, fires due alarms, and does what a person does on the screen.
 * Commands, one a line: show | tap NAME[#N] [ROW] | long NAME[#N] [ROW] | type NAME[#N] TEXT |
 * back | menu [TITLE] | contact NAME NUMBER|ADDRESS | pick FILE | notification ID | launch | wait SECONDS | png FILE | quit.
 * NAME is a view's id name or its text.
 * The device's own doings: gps LAT LNG | boot | network off|on | sms FROM TEXT | open LINK | dial NUMBER | share FILE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class, shadows = { WebEngine.class, Phone.Binds.class })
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
	private IntentForResult picking;
	private Activity pickCaller;
	private Intent pickAsked;
	private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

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
		Device.Install(app);
		// The screen's frames come as the device's clock, moved with real time, reaches them; an endless animation
		// (a recording dialog's pulse) would otherwise move the clock itself, a frame ahead at each frame.
		ShadowChoreographer.setPaused(true);
		// A person accepts the permission prompts; the Play Store's billing service is the stand-in.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Other apps on the device: a file picker (gallery, files, audio) and a camera, played by the pick command.
		IntentFilter files = new IntentFilter(Intent.ACTION_GET_CONTENT, "*/*");
		files.addCategory(Intent.CATEGORY_OPENABLE);
		IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
		AddApp("com.android.documentsui", files);
		AddApp("com.android.camera", camera);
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

	private void AddApp(String name, IntentFilter filter) {
		ComponentName component = new ComponentName(name, name + ".Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** One turn of the device: the clock and the main looper, then what the app asked for meanwhile. */
	private void Step() throws Exception {
		long now = System.currentTimeMillis();
		// The clock stops at each frame that the screen has asked for on its way, so frames come at the clock's pace.
		long end = SystemClock.uptimeMillis() + Math.max(1, now - lastStep);
		while (SystemClock.uptimeMillis() < end) {
			long frame = ShadowChoreographer.getNextVsyncTime();
			long to = frame > SystemClock.uptimeMillis() ? Math.min(frame, end) : end;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - SystemClock.uptimeMillis()));
		}
		lastStep = now;
		FireDueAlarms();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (!Binds.bound.remove(intent)) {
				StartService(intent);
			}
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
		for (StatusBarNotification shown : Notifications().getActiveNotifications()) {
			if (notified.add(shown.getNotification())) {
				say("notification " + shown.getId() + ": " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
			}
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
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			// The person picks the one app offered.
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
		if (component == null) {
			say("no app here handles " + intent.toUri(0));
			return;
		}
		if (!component.getPackageName().equals(app.getPackageName())) {
			// The file picker's or the camera's screen: the person answers it with the pick command (back cancels).
			say(component.getPackageName() + " asks for a file for " + intent.toUri(0) + ": pick FILE");
			picking = forResult;
			pickCaller = caller;
			pickAsked = intent;
			return;
		}
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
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

	/** The device's binds: Robolectric lists a bound intent among the started services too, but a bind starts nothing. */
	@Implements(className = "android.app.ContextImpl")
	public static class Binds extends ShadowContextImpl {
		static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			bound.add(intent);
			return super.bindService(intent, connection, flags);
		}
	}

	private void FireDueAlarms() {
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(manager);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.getTriggerAtMs() > now) {
				continue;
			}
			Intent intent = alarm.operation != null && shadowOf(alarm.operation).isBroadcast()
					? shadowOf(alarm.operation).getSavedIntent() : null;
			if (intent == null || intent.getComponent() == null) {
				alarms.fireAlarm(alarm);
				continue;
			}
			// An intent that names a component reaches that component alone, the receiver the manifest declares,
			// made anew for it; Robolectric would hand it to each receiver of that class registered at run time too.
			manager.cancel(alarm.operation);
			if (alarm.getIntervalMs() > 0) {
				manager.setRepeating(alarm.getType(), alarm.getTriggerAtMs() + alarm.getIntervalMs(), alarm.getIntervalMs(), alarm.operation);
			}
			try {
				((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
						.onReceive(app, new Intent(intent));
			} catch (ReflectiveOperationException e) {
				say("error: " + e);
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
				// NAME may hold spaces; a number after a list is its row.
				String name = line.substring(command.length()).trim();
				Matcher row = Pattern.compile("(.+?)\\s+(\\d+)").matcher(name);
				View view = row.matches() && Found(row.group(1)) instanceof AdapterView ? Row((AdapterView<?>) Find(row.group(1)),
						Integer.parseInt(row.group(2))) : Find(name);
				Touch(view, command.equals("long"));
				break;
			}
			case "type": {
				TextView field = (TextView) Find(words[1]);
				field.setText(words.length > 2 ? words[2] : "");
				break;
			}
			case "back":
				if (picking != null) {
					Answer(Activity.RESULT_CANCELED, null);
				} else if (ShownDialog() != null && Roots().contains(ShownDialog().getWindow().getDecorView())) {
					// A dialog on the screen; one of an activity below is not.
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
			case "contact":
				// The address book app: a person with one phone number or e-mail address.
				AddressBook.Add(words[1], words[2]);
				app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
				break;
			case "png":
				SavePng(words[1]);
				break;
			case "gps":
				Device.Position(app, Double.parseDouble(words[1]), Double.parseDouble(words[2]));
				break;
			case "boot":
				app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
				break;
			case "network":
				Device.Network(app, words[1].equals("on"));
				break;
			case "sms":
				Device.Sms(app, words[1], words[2]);
				break;
			case "dial":
				Device.Dial(app, words[1]);
				break;
			case "open":
				Launch(Device.Open(app, words[1]), null, null);
				break;
			case "share":
				Launch(Device.Share(app, words[1]), null, null);
				break;
			case "pick": {
				// The other app's answer: a picker returns the file's URI, a camera writes the file where the app asked.
				File file = new File(line.substring(command.length()).trim()).getAbsoluteFile();
				if (picking == null || !file.isFile()) {
					throw new IllegalStateException(picking == null ? "nothing asks for a file" : "no file " + file);
				}
				Uri output = pickAsked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (output != null) {
					new File(output.getPath()).getParentFile().mkdirs();
					Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (MediaStore.ACTION_VIDEO_CAPTURE.equals(pickAsked.getAction()) || String.valueOf(pickAsked.getType()).startsWith("video/")) {
					Device.Video(output != null ? output.getPath() : file.getPath());
				}
				Answer(Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(file)));
				break;
			}
			case "launch":
				// The app's icon on the home screen.
				Launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class), null, null);
				break;
			case "notification":
				// A person taps it in the notification shade: its content intent is sent.
				for (StatusBarNotification shown : Notifications().getActiveNotifications()) {
					if (shown.getId() == Integer.parseInt(words[1])) {
						shown.getNotification().contentIntent.send();
						if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
							Notifications().cancel(shown.getTag(), shown.getId());
						}
					}
				}
				break;
			default:
				say("commands: show | tap NAME[#N] [ROW] | long NAME[#N] [ROW] | type NAME[#N] TEXT | back | menu [TITLE] | contact NAME NUMBER|ADDRESS | pick FILE | notification ID | launch | wait SECONDS | png FILE"
						+ " | gps LAT LNG | boot | network off|on | sms FROM TEXT | open LINK | dial NUMBER | share FILE | quit");
		}
	}

	/** A finger on the middle of the view, as the screen sends it through the view's window: pressed, held, released. */
	private void Touch(View view, boolean longPress) {
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A list's row N as it is on the screen, the list scrolled to it. */
	private View Row(AdapterView<?> list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			throw new IllegalArgumentException("no row " + position + " in the list");
		}
		return row;
	}

	/** What the other app returns to the activity that asked. */
	private void Answer(int resultCode, Intent data) {
		shadowOf(pickCaller).receiveResult(picking.intent, resultCode, data);
		picking = null;
	}

	private NotificationManager Notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private View Found(String name) {
		try {
			return Find(name);
		} catch (Exception e) {
			return null;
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
