package binder;

import android.os.Binder;

import de.norlalor.VidemicService;

/**
 * Hands the running service to a client bound in the same process.
 */
public class ServiceBinder extends Binder {
    public final VidemicService service;

    public ServiceBinder(VidemicService service) {
        this.service = service;
    }
}
