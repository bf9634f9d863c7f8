/*
 * Base activity that gets a shared engine lazily and calls EngineContext.autoLoadFields after
 * every content view is set. It also shows modal OK and YES/NO dialogs and finds views by id or by
 * resource name. onCreate installs an uncaught exception handler bound to this activity. onStart
 * is sealed, so subclasses hook in through afterStart.
 */
package vn.com.welrinix.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import vn.com.welrinix.library.core.StringUtils;

public abstract class YFragmentActivity extends FragmentActivity {
    private AlertDialog alert = null;
    private EngineContext engine;

    /**
     * Cached after the first call. It uses the application object when that is an EngineContext,
     * and the static ENTRY instance otherwise.
     */
    public EngineContext getEngine() {
        if (engine == null) {
            if (getApplication() instanceof EngineContext) {
                engine = (EngineContext) getApplication();
            } else {
                engine = EngineContext.ENTRY;
            }
        }
        return engine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler is per process, so each created activity replaces the handler set by
        // the one before it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Called only after the base call has attached the layout, so the views exist when it
        // runs; all three overloads do the same.
        EngineContext.autoLoadFields(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        EngineContext.autoLoadFields(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        EngineContext.autoLoadFields(this);
    }

    @Override
    final protected void onStart() {
        super.onStart();
        afterStart();
    }

    protected void afterStart() {
    }

    public void Alert(String Message) {
        Alert(0, null, Message);
    }

    public void Alert(int icon, String Title, String Message) {
        // Only the latest dialog is held in alert; a new call overwrites the reference without
        // dismissing the earlier dialog.
        alert = new AlertDialog.Builder(this).create();
        // An icon of 0 or below is ignored, and a null or empty title leaves the dialog untitled.
        // The dialog is not cancelable, so only OK closes it.
        if (icon > 0) {
            alert.setIcon(icon);
        }
        alert.setCancelable(false);
        if (!StringUtils.isEmpty(Title))
            alert.setTitle(Title);
        alert.setMessage(Message);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.show();
    }

    public void Confirm(String Message, DialogInterface.OnClickListener yesButton) {
        Confirm(0, null, Message, yesButton);
    }

    public void Confirm(int icon, String Title, String Message, DialogInterface.OnClickListener yesButton) {
        alert = new AlertDialog.Builder(this).create();
        if (icon > 0) {
            alert.setIcon(icon);
        }
        alert.setIcon(icon);
        alert.setCancelable(false);
        if (!StringUtils.isEmpty(Title))
            alert.setTitle(Title);
        alert.setTitle(Title);
        alert.setMessage(Message);
        // The caller's listener receives the YES click; NO only dismisses.
        alert.setButton("YES", yesButton);
        alert.setButton2("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public YView find(int id) {
        return YView.find(this, id);
    }

    public YView find(String name) {
        int id = getIdByName(name);
        // getIdByName returns 0 when no id resource has that name, and this method maps that case
        // to null.
        return id == 0 ? null : YView.find(this, id);
    }

    public <T extends View> T findView(int id) {
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T) findViewById(id);
    }

    public static <T extends View> T findView(View v, int id) {
        return (T) v.findViewById(id);
    }

    public <T extends View> T findView(String Name) {
        int id = getIdByName(Name);
        // Tests id > 0 where find(String) tests id == 0; both turn a missing name into null.
        return id > 0 ? (T) findViewById(id) : null;
    }

    public int getIdByName(String name) {
        // Looks up an id resource in the app's own package, e.g. "title" resolves R.id.title, or 0
        // if there is none.
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
