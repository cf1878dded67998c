/*
 * Stand-in for edu.rice.hj.Module0 of the Habanero-Java library, which no registry here serves.
 * Only the member that this project calls: launchHabaneroApp runs its body and returns when the
 * body is done.
 */
package edu.rice.hj;

public class Module0 {

    public static void launchHabaneroApp(Runnable body) {
        body.run();
    }
}
