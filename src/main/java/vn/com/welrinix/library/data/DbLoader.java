/*
 * Runs SQL selects one at a time on a background thread and hands each result back either through
 * a callback posted to a Handler or as a broadcast Intent. load() puts a QueryLoader on a shared
 * queue and calls start(), which starts a worker thread when none is alive. The worker takes
 * queries in the order they were added, runs each against dbContext, and closes dbContext once the
 * queue is empty. The queue, thread, database context and handler are static, so every DbLoader
 * shares them.
 */
package vn.com.welrinix.library.data;

import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.entities.EntityInfo;

public class DbLoader
{
	/**
	 * Used first-in first-out: entries are added at the end and taken from index 0, so queries run
	 * in call order across every DbLoader.
	 */
	private static final List<QueryLoader<?>> STACK = Collections.synchronizedList(new ArrayList<QueryLoader<?>>());
	/**
	 * Null when no worker is active; set by start() and cleared by the worker, under the queue
	 * lock, just before it exits.
	 */
	private static Thread thread = null;
	// Drains the pending queries in order, then closes the database.
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			while(true){
				QueryLoader<?> loader;
				// The empty check and giving up the thread are one step under the queue's own
				// lock, which load()'s add takes too: a query added meanwhile is either taken here
				// or finds no thread in start(), which then starts a new one.
				synchronized(STACK){
					if(STACK.isEmpty()){
						thread = null;
						break;
					}
					loader = STACK.remove(0);
				}
				// The select runs outside the lock, so load() can keep adding queries while a slow
				// one is in progress.
				loader.run();
			}
			// The database is closed each time the queue drains.
			dbContext.close();
		}
	};
	/**
	 * One queued select; its result goes to the callback if one was given, otherwise to a
	 * broadcast if the action is non-empty, otherwise nowhere.
	 */
	private class QueryLoader<T extends EntityInfo> implements Runnable
    {
        /**
         * 0 before the select finishes, 1 when it returned, 2 when it threw; result stays null on
         * failure.
         */
        private int code = 0;
        private List<T> result;
        private Class<T> classs;
        private DbCallback<T> callback;
        private String sql;
        private String Action;

        public QueryLoader(String sql, Class<T> classs, String acion, DbCallback<T> callback)
        {
            this.sql = sql;
            this.Action = acion;
            this.classs = classs;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            code = 0;
            result = null;
            try
            {
                result = dbContext.select(classs, sql);
                code = 1;
            }
            catch (Throwable e)
            {
            	e.printStackTrace();
                code = 2;
            }
            if (callback != null)
            {
                // The callback runs on the handler's thread, not the worker; an exception it
                // throws is printed and goes no further.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	try {
							callback.done(code, result);
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                });
            }
            else if (!StringUtils.isEmpty(Action))
            {
                Intent intent = new Intent(Action);
                intent.putExtra("CODE", code);
                // The RESULT extra is a new list, empty when result is null, as after a failed
                // select.
                ArrayList<T> list = new ArrayList<>();
                if (result != null) list.addAll(result);
                intent.putExtra("RESULT", list);
                dbContext.getContext().sendBroadcast(intent);
            }
        }
    }
	
	/**
	 * Any other thread state means a live worker, which will take the new query from the queue
	 * itself.
	 */
	private void start(){
		if(thread == null){
			thread = new Thread(runnable);
			thread.start();
		} else if(thread.getState() == Thread.State.NEW){
			thread.start();
		} else if(thread.getState() == Thread.State.TERMINATED){
			thread = new Thread(runnable);
			thread.start();
		}
	}
	
	private static DbContext dbContext = null;
	private static Handler handler = null;
	/**
	 * Both values go into static fields, so the last DbLoader built sets the database and handler
	 * used by every query run after that.
	 */
	public DbLoader(DbContext db_context, Handler handler){
		DbLoader.dbContext = db_context;
		DbLoader.handler = handler;
	}
	
	public <T extends EntityInfo> void load(Class<T> classs, String sql, DbCallback<T> callback){
		STACK.add(new QueryLoader<T>(sql, classs, null, callback));
		start();
	}
	
	public <T extends EntityInfo> void load(Class<T> classs, String sql, String Action){
		STACK.add(new QueryLoader<T>(sql, classs, Action, null));
		start();
	}
}
