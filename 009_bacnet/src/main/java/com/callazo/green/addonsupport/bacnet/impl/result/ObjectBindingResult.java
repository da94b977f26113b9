/*
 * Resolves an object name to a BACnet object identifier. It first uses the context's cached object
 * binding; otherwise it broadcasts a Who-Has by name and waits for a matching object-binding stack
 * event. start registers the listener before sending the request. done runs on completion,
 * unregisters that listener and, through the base class, cancels the auto-fail timer.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ObjectBindingResult extends BaseUnconfirmedResult<BACnetObjectIdentifier>
{
    private final Context context;
    /**
     * Keeps the registered listener so that done unregisters the same instance.
     */
    private final AtomicReference<StackListener> stackListener = new AtomicReference<>();

    public ObjectBindingResult(Context context)
    {
        this.context = context;
    }

    private void set(BACnetObjectBinding binding)
    {
        set(new BACnetObjectIdentifier(binding.getObjID()));
    }

    private void listen(StackListener listener)
    {
        stackListener.set(listener);
        context.registerAppLayerStackListener(stackListener.get());
    }

    @Override
    public void done()
    {
        super.done();
        context.unregisterAppLayerStackListener(stackListener.get());
    }

    /**
     * A devId of -1 lets the listener accept a binding from any device.
     */
    public void start(final int devId, final String objName)
    {
        BACnetObjectBinding objectBinding = context.getObjectBinding(devId, objName);
        if (objectBinding != null)
        {
            set(objectBinding);
            return;
        }

        listen(new StackListener()
        {
            @Override
            public void stackEvent(int type, Object argument)
            {
                if (type == StackListener.OBJECT_BINDING)
                {
                    BACnetObjectBinding binding = (BACnetObjectBinding) argument;
                    // The name must match exactly, since equals is case-sensitive, and the device
                    // must match unless devId is -1.
                    if (binding.getName().equals(objName) &&
                            (devId == -1 || binding.getDevID() == devId))
                    {
                        set(binding);
                    }
                }
            }
        });

        // the device instance is used as both the low and the high limit of the range
        int deviceInstance = BACnet.getObjidInstance(devId);
        // Sent only after the listener is registered, so an immediate reply is still seen.
        context.sendWhoHasByName(deviceInstance, deviceInstance, objName);
        // If no matching binding arrives within the context's timeout, the timer fails the result
        // with a CommException carrying this message.
        autoFailAfter(context.getAutoFailTimeout(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS, "Object Binding could not be found");
    }
}
