/*
 * Writes the web operator held by a CJPrincipal to a file named after the session id under one
 * directory, and rebuilds a CJPrincipal from such a file. Reading resolves classes through the
 * active provider's class loader, so operator classes from that provider can be deserialized. Save
 * errors are logged and load errors give null instead of being thrown.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.common.CJProduct;
import com.callazo.green.directaccess.OperatorInternal;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This utility serializes and deserializes the web operator of a {@link CJPrincipal} under the provided output path.
 * The files are saved one per session id.
 */
public class CJPrincipalSerializer
{
    private final Path outputPath;

    public CJPrincipalSerializer(@NotNull Path outputPath)
    {
        this.outputPath = outputPath;
    }

    public CJPrincipalSerializer(@NotNull File outputPath)
    {
        this(outputPath.toPath());
    }

    public void savePrincipal(@NotNull String sessionId, @NotNull CJPrincipal principal)
    {
        // Non-serializable operators are skipped, so no file is written and a later load for that
        // session returns null.
        if (principal.getWebOperator() instanceof Serializable)
        {
            // Files.newOutputStream creates the file or truncates an existing one, so a second
            // save for the same session replaces the first.
            try (OutputStream outputStream = Files.newOutputStream(getPrincipalPath(sessionId)))
            {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(principal.getWebOperator());
            }
            catch (IOException e)
            {
                CJProduct.logFault("Error serializing web operator", e);
            }
        }
    }

    @Nullable
    public CJPrincipal loadPrincipal(String sessionId)
    {
        Path filePath = getPrincipalPath(sessionId);
        if (Files.exists(filePath))
        {
            try (InputStream inputStream = Files.newInputStream(filePath))
            {
                ObjectInputStream objectInputStream = createObjectInputStream(inputStream);
                Object o = objectInputStream.readObject();
                // Operators wrapping a core operator reuse it directly; any other object is cast
                // to the addon Operator and wrapped in an OperatorAdapter, and the read object is
                // kept as the principal's web operator.
                if (o instanceof OperatorInternal)
                    return new CJPrincipal(((OperatorInternal) o).getCoreOperator(), o);
                else
                    return new CJPrincipal(new OperatorAdapter((Operator) o), o);
            }
            catch (IOException | ClassNotFoundException e)
            {
                // Unreadable files and classes that cannot be resolved give null, the same result
                // as a missing file.
                return null;
            }
        }
        return null;
    }

    public Path getPrincipalPath(String sessionId)
    {
        // The session id is used unchanged as the file name inside the output directory.
        return outputPath.resolve(sessionId);
    }

    private ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException
    {
        WebOperatorProvider activeProvider = Authentication.getActiveProvider();
        // Ties class lookup to whichever provider is active when loading, not when saving.
        return new CustomClassLoaderObjectInputStream(inputStream, activeProvider.getClass().getClassLoader());
    }

    /**
     * Resolves classes through the active provider's class loader, falling back to the default resolution.
     */
    private static class CustomClassLoaderObjectInputStream extends ObjectInputStream
    {
        private ClassLoader classLoader;
        private CustomClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException
        {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
            try
            {
                return classLoader.loadClass(desc.getName());
            }
            catch (Exception e)
            {
                // The fallback lets ObjectInputStream's own resolution handle names the provider's
                // loader cannot load, such as array names like "[I", which ClassLoader.loadClass
                // rejects.
                return super.resolveClass(desc);
            }
        }
    }
}
