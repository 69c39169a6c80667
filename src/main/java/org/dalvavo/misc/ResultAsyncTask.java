package org.dalvavo.misc;

import android.os.AsyncTask;

/**
 * An AsyncTask taking one parameter whose background work, getResult, either returns a value or
 * throws; onPostExecute gets a Result holding one of the two.
 */
public abstract class ResultAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, ResultAsyncTask.Result<R>> {

    public interface Callback<T> {
        void run(T value);
    }

    public static class Result<T> {
        private final T value;
        private final Throwable error;

        Result(T value, Throwable error) {
            this.value = value;
            this.error = error;
        }

        public void ifSuccess(Callback<T> callback) {
            if (error == null) {
                callback.run(value);
            }
        }

        public void ifError(Callback<Throwable> callback) {
            if (error != null) {
                callback.run(error);
            }
        }
    }

    protected abstract R getResult(P param) throws Exception;

    @Override
    protected Result<R> doInBackground(P... params) {
        try {
            return new Result<R>(getResult(params[0]), null);
        } catch (Throwable t) {
            return new Result<R>(null, t);
        }
    }

    /**
     * Runs on the shared thread pool rather than the serial executor.
     */
    @SuppressWarnings("unchecked")
    public void executeParallel(P param) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }
}
