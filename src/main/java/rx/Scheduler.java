package rx;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.MultipleAssignmentSubscription;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Action0;
import rx.util.functions.Action1;
import rx.util.functions.Func2;

/**
 * Represents an object that schedules units of work
 */
public abstract class Scheduler {

    /**
     * Schedules an Action for execution
     * 
     * @param state
     * @param action
     * @return a subscription to be able to unsubscribe action
     */
    public abstract <T> Subscription schedule(T state, Func2<? super Scheduler, ? super T, ? extends Subscription> action);

    public abstract <T> Subscription schedule(final T state, final Func2<? super Scheduler, ? super T, ? extends Subscription> action, long delayTime, TimeUnit unit);

    /**
     * Schedules a cancelable action to be executed periodically
     * 
     * @param state
     * @param action
     * @param initialDelay
     * @param period
     * @param unit
     * @return A subscription that can be called to cancel the outstanding timer
     */
    public <T> Subscription schedulePeriodically(final T state, final Func2<? super Scheduler, ? super T, ? extends Subscription> action, long initialDelay, long period, TimeUnit unit) {
        final long periodInNanos = unit.toNanos(period);
        final AtomicBoolean complete = new AtomicBoolean();

        final Subscription sub = schedule(state, new Func2<Scheduler, T, Subscription>() {
            @Override
            public Subscription call(final Scheduler scheduler, T state0) {
                // This flag is what ends the chain. A run already queued when the subscription is
                // cancelled does nothing and does not reschedule.
                if (!complete.get()) {
                    final long startedAt = now();
                    final Subscription sub1 = action.call(scheduler, state0);
                    // now() is in milliseconds, so the duration is measured in whole milliseconds
                    // and then converted to nanoseconds.
                    final long timeTakenByActionInNanos = TimeUnit.MILLISECONDS.toNanos(now() - startedAt);
                    // The next run is delayed by the period minus the time this run took, so runs
                    // start about one period apart. For example, with a 1000 ms period and a 300
                    // ms action, the next run is 700 ms later. If the action takes longer than the
                    // period, the delay passed on is negative.
                    final Subscription sub2 = schedule(state0, this, periodInNanos -timeTakenByActionInNanos, TimeUnit.NANOSECONDS);
                    return Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            sub1.unsubscribe();
                            sub2.unsubscribe();
                        }
                    });
                } else {
                    return Subscriptions.empty();
                }
            }
        }, initialDelay, unit);


        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                // Set the flag before unsubscribing so that a run starting at the same moment sees
                // it and stops.
                complete.set(true);
                sub.unsubscribe();
            }
        });
    }

    public <T> Subscription schedule(T state, Func2<? super Scheduler, ? super T, ? extends Subscription> action, Date dueTime) {
        // The delay is in milliseconds and based on this scheduler's now(), not directly on the
        // system clock.
        long delay = dueTime.getTime() - now();
        // A due time that is now or already past runs through the undelayed schedule overload.
        if(delay <= 0) {
            return schedule(state, action);
        } else {
            return schedule(state, action, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules an action for execution
     * 
     * @param action
     */
    public Subscription schedule(final Action1<Action0> action) {
        final CompositeSubscription parentSubscription = new CompositeSubscription();
        final MultipleAssignmentSubscription childSubscription = new MultipleAssignmentSubscription();
        parentSubscription.add(childSubscription);

        // The user action gets an Action0 that, when called, schedules one more round of the same
        // action.
        Func2<Scheduler, Func2, Subscription> recursiveAction = new Func2<Scheduler, Func2, Subscription>() {
            @Override
            public Subscription call(final Scheduler scheduler, final Func2 parentAction) {
                action.call(new Action0() {
                    @Override
                    public void call() {
                        if(!parentSubscription.isUnsubscribed()) {
                            // Each round replaces the previous child subscription. The check stops
                            // any new scheduling once the whole tree has been unsubscribed.
                            childSubscription.set(scheduler.schedule(parentAction, parentAction));
                        }
                    }
                });
                return childSubscription;
            }

        };
        // recursiveAction is passed as both state and action, so each round gets itself back and
        // can schedule itself again.
        parentSubscription.add(schedule(recursiveAction, recursiveAction));
        return parentSubscription;
    }

    /**
     * Schedules an action for execution
     *
     * @param action
     */
    public Subscription schedule(final Action0 action) {
        return schedule(null, new Func2<Scheduler, Void, Subscription>() {

            @Override
            public Subscription call(final Scheduler scheduler, Void state) {
                action.call();
                return Subscriptions.empty();
            }
        });

    }

    /**
     * Schedules an {@link Action0} for execution at some point in the future.
     * 
     * @param action
     * @param delayTime
     * @param unit
     * @return a subscription to be able to unsubscribe action
     */
    public Subscription schedule(final Action0 action, long delayTime, TimeUnit unit) {
        return schedule(null, new Func2<Scheduler, Void, Subscription>() {

            @Override
            public Subscription call(final Scheduler scheduler, Void state) {
                action.call();
                return Subscriptions.empty();
            }
        },
                delayTime, unit);

    }

    public Subscription schedulePeriodically(final Action0 action, long initialDelay, long period, TimeUnit unit) {
        return schedulePeriodically(null, new Func2<Scheduler, Void, Subscription>() {
            @Override
            public Subscription call(Scheduler scheduler, Void aVoid) {
                action.call();;
                return Subscriptions.empty();
            }
        }, initialDelay, period, unit);
    }

    /**
     * Returns the scheduler's notion of current absolute time in milliseconds.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * The degree of parallelism available to a Scheduler.
     * 
     * This is a int measure of the ability for a scheduler to perform work in parallel.
     * 
     * For example, a scheduler with 1 unit of parallelism can run 1 thing at once. Whereas a scheduler
     * with 10 units of parallelism can run 10 things at once.
     * 
     * This does not mean it will run on 10 different threads as the implementation can be a ThreadPool without any
     * promises as to how many threads it uses. However, it does allow someone to know how much work they can
     * ask the Scheduler to perform concurrently.
     * 
     * If 1 then this Scheduler is single-threaded and events emitted cannot be concurrent. If > 1 then events can be emitted concurrently.
     * The default is the number of available processors.
     */
    public int degreeOfParallelism() {
        // This is the default; it is the processor count of the running machine.
        return Runtime.getRuntime().availableProcessors();
    }
}
