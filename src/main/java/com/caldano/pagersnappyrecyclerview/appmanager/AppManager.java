/*
 * Keeps an icon database of launcher activities in step with package installs, updates and
 * removals, and reports each change to a MainActivity. There are two kinds of instance. One built
 * with a MainActivity registers itself with LocalBroadcastManager. The no-argument one receives
 * system broadcasts and forwards them, handling them itself only when no local receiver is
 * listening. Each change runs through a DbValidator, while an UninstallPayload collects removed
 * apps and the folders they leave changed, and MainActivity is called back in a fixed order around
 * the validation steps. revalidateInstalledPackages builds the database on first run, or resyncs
 * it after the receiver was disabled.
 */
package com.caldano.pagersnappyrecyclerview.appmanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caldano.pagersnappyrecyclerview.MainActivity;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.DbInitializer;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.DbValidator;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.IconDataSQL;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.FolderData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppManager extends BroadcastReceiver
{
	private static final String TAG = AppManager.class.getSimpleName();
	
	/**
	 * True only for the no-argument instance, whose activity stays null, so every activity
	 * callback is skipped when it handles an intent itself.
	 */
	private final boolean mIsStatic;
	private MainActivity activity;
	private IconDataSQL sqlInstance;
	/**
	 * Created once by createIconCacheManager and null until then.
	 */
	private IconCacheManager iconCacheManager;
	
	/**
	 * Registers for the three package actions on the "package" data scheme, which matches the URIs
	 * of package broadcasts; onDestroy must be called to undo this registration.
	 */
	public AppManager(MainActivity activity)
	{
		mIsStatic = false;
		this.activity = activity;
		sqlInstance = new IconDataSQL(activity);
		IntentFilter filter = new IntentFilter();
		filter.addDataScheme("package");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
	}
	
	/**
	 * Leaves activity and sqlInstance null; sqlInstance is created in sendToLocalInstance, and
	 * only when forwarding finds no receiver.
	 */
	public AppManager()
	{
		mIsStatic = true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (sendToLocalInstance(context, intent)) return;
		// An update also arrives as ADDED or REMOVED carrying EXTRA_REPLACING; those are skipped
		// so the change is handled once, through REPLACED.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) || !intent.hasExtra(Intent.EXTRA_REPLACING))
		{
			Log.d(TAG, "handleReceive (" + mIsStatic + "): received intent: " + intent.getAction() + ", " + intent.getData());
			if (!validateReceivedIntent(intent))
			{
				Log.e(TAG, "handleReceive: Can't handle that intent");
				return;
			}
			PackageManager pm = context.getPackageManager();
			// For a URI such as package:com.example.app this yields com.example.app.
			String packageName = intent.getData().getEncodedSchemeSpecificPart();
			// makeMainActivity gives a MAIN/LAUNCHER query, and restricting it to the package
			// lists only that package's launcher activities.
			Intent filterIntent = Intent.makeMainActivity(null);
			filterIntent.setPackage(packageName);
			UninstallPayload uninstallPayload = new UninstallPayload(true);
			// The validator is limited to this one package, and the payload, with folder tracking
			// on, is later handed to onAppUninstalled.
			DbValidator validator = sqlInstance.createDbValidator(uninstallPayload, packageName);
			
			if (activity != null)
			{
				// The package-level removal notice goes out before any database work.
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
				{
					activity.onPackageUninstalled(packageName);
				}
			}
			
			try
			{
				// A removed package has no activities left to query, so only ADDED and REPLACED
				// give the validator the package's current launcher activities.
				if (!intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
				{
					List<ResolveInfo> resolveInfos = pm.queryIntentActivities(filterIntent, 0);
					for (ResolveInfo ri : resolveInfos)
					{
						validator.addApp(pm, ri);
					}
				}
				validator.prepareValidate();
				
				if (activity != null)
				{
					// Listeners see the payload between prepareValidate and finishValidate.
					activity.onAppUninstalled(uninstallPayload);
				}
				
				validator.finishValidate();
				
				// Closing the payload nulls its lists, so any getter called afterwards throws;
				// listeners must not keep it past onAppUninstalled.
				uninstallPayload.clear();
				
				if (activity != null)
				{
					activity.onAppUpdated(validator.getUpdatedApps());
					activity.onAppInstalled(validator.getInsertedApps());
				}
				
				// Reached only when every step above succeeded; end() in the finally block runs in
				// all cases.
				validator.flagSuccess();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			finally
			{
				validator.end();
			}
			
			// Package-level install and update notices come last, after the database reflects the
			// change.
			if (activity != null)
			{
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
				{
					activity.onPackageUpdated(packageName);
				}
				else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
				{
					activity.onPackageInstalled(packageName);
				}
			}
		}
	}
	
	/**
	 * Only the three package actions are accepted; anything else is logged and ignored.
	 */
	private boolean validateReceivedIntent(@NonNull Intent intent)
	{
		String action = intent.getAction();
		return action.equals(Intent.ACTION_PACKAGE_ADDED) ||
				action.equals(Intent.ACTION_PACKAGE_REMOVED) ||
				action.equals(Intent.ACTION_PACKAGE_REPLACED);
	}
	
	// The manifest-registered receiver forwards the intent to a running local instance;
	// if none receives it, this instance handles the intent itself.
	private boolean sendToLocalInstance(@NonNull Context context, @NonNull Intent intent)
	{
		if (mIsStatic)
		{
			// sendBroadcast returns true when at least one local receiver matched, and that
			// instance then does all the work.
			if (LocalBroadcastManager.getInstance(context).sendBroadcast(intent)) return true;
			sqlInstance = new IconDataSQL(context);
		}
		return false;
	}
	
	/**
	 * Callable once; a second call throws. It needs the icon size, so it is set up once width and
	 * height are known, and getIconCacheManager throws until then.
	 */
	public void createIconCacheManager(int typeForDefaultIcons, int iconWidth, int iconHeight)
	{
		if (iconCacheManager != null) throw new IllegalStateException(TAG + " already has iconCacheManager!");
		iconCacheManager = new IconCacheManager(activity, typeForDefaultIcons, iconWidth, iconHeight);
	}
	
	public IconDataSQL getSqlInstance()
	{
		return sqlInstance;
	}
	
	@NonNull
	public IconCacheManager getIconCacheManager()
	{
		if (iconCacheManager == null)
			throw new IllegalStateException("AppManager not properly initialized - set icon cache manager as soon as width and height is known");
		return iconCacheManager;
	}
	
	public void onDestroy()
	{
		// Undoes the registration made in the one-argument constructor.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
	}
	
	/**
	 * Returns true without touching the database when it is already initialized and the static
	 * receiver is enabled or in its default state. A false result means the build or revalidation
	 * failed or was interrupted.
	 */
	public boolean revalidateInstalledPackages(DbBuilderProgressCallback dbBuilderProgressCallback)
	{
		boolean success = true;
		if (sqlInstance.isInitialized())
		{
			// A disabled static receiver may have missed package changes, so re-enable it and revalidate
			ComponentName staticReceiver = new ComponentName(activity, AppManager.class);
			int staticReceiverStatus = activity.getPackageManager().getComponentEnabledSetting(staticReceiver);
			// Any other state is a disabled one, so package changes may have been missed;
			// DONT_KILL_APP keeps the app running while the receiver is re-enabled.
			if (staticReceiverStatus != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && staticReceiverStatus != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
			{
				activity.getPackageManager().setComponentEnabledSetting(staticReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				success = revalidateInstalledDatabase(sqlInstance, dbBuilderProgressCallback);
			}
		}
		else
		{
			success = createInstalledDatabase(sqlInstance, dbBuilderProgressCallback);
		}
		return success;
	}
	
	/**
	 * Adds every launcher activity on the device to a new database, reporting the count as maximum
	 * progress first. Interruption is polled after each app. An interrupt or a missing package
	 * aborts with false, and end() still runs but without flagSuccess.
	 */
	private boolean createInstalledDatabase(IconDataSQL sql, DbBuilderProgressCallback dbBuilderProgressCallback)
	{
		DbInitializer dbInitializer = sql.createDbInitializer();
		dbInitializer.setProgressCallback(dbBuilderProgressCallback);
		try
		{
			Log.d(TAG, "createInstalledDatabase: initializing packages");
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> resolveInfos = getAllInstalledPackages(pm);
			dbBuilderProgressCallback.onMaxProgressDetermined(resolveInfos.size());
			for (ResolveInfo ri : resolveInfos)
			{
				dbInitializer.addApp(pm, ri);
				if (dbBuilderProgressCallback.isInterrupted())
					throw new InterruptedException("Db builder was interrupted");
			}
			dbInitializer.flagSuccess();
			return true;
		}
		catch (PackageManager.NameNotFoundException | InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			dbInitializer.end();
		}
	}
	
	/**
	 * Works like createInstalledDatabase, but the validator has no package filter and compares all
	 * launcher activities against the existing database. Interruption is checked once more after
	 * validate(), so a late interrupt still skips flagSuccess.
	 */
	private boolean revalidateInstalledDatabase(IconDataSQL sql, DbBuilderProgressCallback dbBuilderProgressCallback)
	{
		boolean success = true;
		DbValidator dbValidator = sql.createDbValidator(new UninstallPayload(true));
		dbValidator.setProgressCallback(dbBuilderProgressCallback);
		try
		{
			Log.d(TAG, "revalidateInstalledDatabase: validating packages");
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> resolveInfos = getAllInstalledPackages(pm);
			dbBuilderProgressCallback.onMaxProgressDetermined(resolveInfos.size());
			for (ResolveInfo ri : resolveInfos)
			{
				dbValidator.addApp(pm, ri);
				if (dbBuilderProgressCallback.isInterrupted())
					throw new InterruptedException("Db builder was interrupted");
			}
			dbValidator.validate();
			if (dbBuilderProgressCallback.isInterrupted())
				throw new InterruptedException("Db builder was interrupted");
			dbValidator.flagSuccess();
		}
		catch (PackageManager.NameNotFoundException | InterruptedException e)
		{
			e.printStackTrace();
			success = false;
		}
		finally
		{
			dbValidator.end();
		}
		return success;
	}
	
	/**
	 * Every launcher activity of every package, possibly several for one package.
	 */
	private List<ResolveInfo> getAllInstalledPackages(PackageManager pm)
	{
		Intent searchIntent = Intent.makeMainActivity(null);
		return pm.queryIntentActivities(searchIntent, 0);
	}
	
	/**
	 * Per-change results: inserted and updated app data, and the payload of removed apps.
	 */
	public interface AppInstallationCallback
	{
		void onAppInstalled(List<AppData.AppDataStatic> insertedAppDatas);
		
		void onAppUpdated(List<AppData.AppDataStatic> updatedAppDatas);
		
		void onAppUninstalled(UninstallPayload uninstallPayload);
	}
	
	/**
	 * Package-name notices, sent only by an instance holding a MainActivity.
	 */
	public interface PackageInstallationCallback
	{
		void onPackageInstalled(String packageName);
		
		void onPackageUpdated(String packageName);
		
		void onPackageUninstalled(String packageName);
	}
	
	/**
	 * isInterrupted is polled after each app and returns true to stop a build; onProgressChanged
	 * and onAppAdded are not called directly in this class.
	 */
	public interface DbBuilderProgressCallback
	{
		void onProgressChanged(int currentProgress, String packageName);
		
		void onMaxProgressDetermined(int maxProgress);
		
		boolean isInterrupted();
		
		void onAppAdded(AppData appData);
	}
	
	/**
	 * Collects apps removed by a change and, when folders are validated, the folders that held
	 * them, then tells callers which folders to drop, which to update and which apps to expose.
	 * The lifecycle runs BUILDABLE while add() calls come in, READABLE or READABLE_APPDATAS_ONLY
	 * after setBuildFinished, and CLOSED after clear(), which nulls every list.
	 */
	public static class UninstallPayload
	{
		private static final int STATE_BUILDABLE = 0;
		private static final int STATE_READABLE_APPDATAS_ONLY = 1;
		private static final int STATE_READABLE = 2;
		private static final int STATE_CLOSED = 3;
		private final boolean mIsValidateFolders;
		private List<AppData.AppDataStatic> appDatas = new ArrayList<>();
		private List<FolderData.FolderDataStatic> destroyedContainers = new ArrayList<>();
		private List<FolderData.FolderDataStatic> updatedContainers = new ArrayList<>();
		private List<AppData.AppDataStatic> exposedDatas = new ArrayList<>();
		private int mState = STATE_BUILDABLE;
		private FolderData.FolderDataStatic lastSearchedFolder;
		
		/**
		 * Private, so only AppManager creates payloads, and here always with folder validation on.
		 */
		private UninstallPayload(boolean isValidateFolders)
		{
			mIsValidateFolders = isValidateFolders;
		}
		
		private void clear()
		{
			mState = STATE_CLOSED;
			appDatas = null;
			destroyedContainers = null;
			updatedContainers = null;
			exposedDatas = null;
		}
		
		@NonNull
		public List<AppData.AppDataStatic> getAppDatas()
		{
			// Readable in both read states, so app data is available even when folders are not
			// validated.
			if (mState >= STATE_READABLE_APPDATAS_ONLY && mState <= STATE_READABLE)
				return appDatas;
			throw new IllegalStateException("UninstallPayload was not initialized or already closed");
		}
		
		@NonNull
		public List<FolderData.FolderDataStatic> getDestroyedContainers()
		{
			// Folder lists are available only in the full READABLE state.
			if (mState == STATE_READABLE)
				return destroyedContainers;
			throw new IllegalStateException("UninstallPayload was not initialized or already closed");
		}
		
		@NonNull
		public List<FolderData.FolderDataStatic> getUpdatedContainers()
		{
			if (mState == STATE_READABLE)
				return updatedContainers;
			throw new IllegalStateException("UninstallPayload was not initialized or already closed");
		}
		
		@NonNull
		public List<AppData.AppDataStatic> getExposedDatas()
		{
			if (mState == STATE_READABLE)
				return exposedDatas;
			throw new IllegalStateException("UninstallPayload was not initialized or already closed");
		}
		
		/**
		 * Allowed once. Walks folders from the end so remove(i) never shifts an unvisited index.
		 * An emptied folder is destroyed, and a folder with one app left is destroyed with that
		 * app exposed. Example: a folder of three apps losing two ends at size 1, so its last app
		 * moves to exposedDatas and the folder to destroyedContainers. Folders with two or more
		 * apps left stay updated.
		 */
		public void setBuildFinished()
		{
			if (mState > STATE_BUILDABLE) throw new IllegalStateException("UninstallPayload was finished building before");
			FolderData.FolderDataStatic folderData;
			for (int i = updatedContainers.size() - 1; i >= 0; i--)
			{
				folderData = updatedContainers.get(i);
				if (folderData.size() == 0)
				{
					destroyedContainers.add(folderData);
					updatedContainers.remove(i);
				}
				else if (folderData.size() == 1)
				{
					exposedDatas.add(folderData.getExposedApp());
					destroyedContainers.add(folderData);
					updatedContainers.remove(i);
				}
			}
			mState = mIsValidateFolders ? STATE_READABLE : STATE_READABLE_APPDATAS_ONLY;
		}
		
		public boolean hasContainer(long containerId)
		{
			// True when folders are not tracked, for a negative id, which add treats as not being
			// in a folder, or when that folder was added.
			return !mIsValidateFolders || containerId < 0L || getFolder(containerId) != null;
		}
		
		private FolderData.FolderDataStatic getFolder(long folderId)
		{
			// Caches the last match so repeated lookups of the same id skip the linear scan; a
			// miss returns null and keeps the cache.
			if (lastSearchedFolder == null || lastSearchedFolder.getItemId() != folderId)
			{
				Iterator<FolderData.FolderDataStatic> iterator = updatedContainers.iterator();
				while (iterator.hasNext())
				{
					FolderData.FolderDataStatic folderData = iterator.next();
					if (folderData.getItemId() == folderId)
					{
						lastSearchedFolder = folderData;
						return lastSearchedFolder;
					}
				}
				return null;
			}
			return lastSearchedFolder;
		}
		
		/**
		 * Folders must be added before any app inside them, or add(AppDataStatic) throws.
		 */
		public void add(@NonNull FolderData.FolderDataStatic folderData)
		{
			if (!mIsValidateFolders)
				throw new IllegalStateException("Not available when not validating folders");
			updatedContainers.add(folderData);
		}
		
		/**
		 * Every app is recorded. With folder validation, an app with a non-negative container id
		 * is taken out of that folder, so the folder's size counts the apps left for
		 * setBuildFinished.
		 */
		public void add(@NonNull AppData.AppDataStatic appData)
		{
			appDatas.add(appData);
			if (mIsValidateFolders)
			{
				if (appData.getContainerId() >= 0L)
				{
					FolderData.FolderDataStatic folderData = getFolder(appData.getContainerId());
					if (folderData == null)
						throw new FolderMissingException("You must add folders containing apps before adding them");
					folderData.removeApp(appData);
				}
			}
		}
		
		private static class FolderMissingException extends IllegalStateException
		{
			private FolderMissingException(String s)
			{
				super(s);
			}
		}
	}
}
