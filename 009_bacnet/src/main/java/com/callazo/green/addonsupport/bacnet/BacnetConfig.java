/*
 * Spring configuration that supplies the BACnet add-on's service objects. Beans marked prototype
 * are built anew on every lookup, while singleton beans are created once and shared by every
 * caller of the container. The BACnet and ALC access beans are prototype, so each user gets its
 * own instance. ALC access also needs the caller's client service and local network number. These
 * are wrapped in a private environment object and reach ALCAccessImpl through a new Context.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.impl.ALCAccessImpl;
import com.callazo.green.addonsupport.bacnet.impl.BACnetImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.util.DateTimeUtil;
import com.callazo.green.addonsupport.bacnet.util.DateTimeUtilImpl;
import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class BacnetConfig
{

    @Bean
    @Scope("prototype")
    public BACnet bacnet()
    {
        return new BACnetImpl();
    }

    @Bean
    @Scope("singleton")
    public MACAddressFactory macAddressFactory()
    {
        return new MACAddressFactoryImpl();
    }

    @Bean
    @Scope("singleton")
    public PropertiesSpecFactory.Instantiate propertiesSpecFactoryInstantiate()
    {
        return new PropertiesSpecFactoryInstantiateImpl();
    }

    @Bean
    @Scope("prototype")
    public ALCAccess alcAccess(Service clientService, int localNetworkNumber)
    {
        return new ALCAccessImpl(new Context(new BACnetEnvironmentImpl(clientService, localNetworkNumber)));
    }

    @SuppressWarnings("SingletonScope")
    @Bean
    @Scope("singleton")
    public DateTimeUtil dateTimeUtil()
    {
        return new DateTimeUtilImpl();
    }
    
    @SuppressWarnings("ClassExplicitlyAnnotation")
    private static class BACnetEnvironmentImpl implements BACnetEnvironment
    {
        private final Service service;
        private final int localNetwork;

        private BACnetEnvironmentImpl(Service service, int localNetwork)
        {
            this.service = service;
            this.localNetwork = localNetwork;
        }

        @NotNull
        @Override
        public Service getClientService()
        {
            return service;
        }

        @Override
        public int getLocalNetworkNumber()
        {
            return localNetwork;
        }
    }
}
