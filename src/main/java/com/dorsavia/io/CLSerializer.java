/*
 * Java-serializes objects to a stream and reads them back, resolving classes through a given class
 * loader. Each call wraps the stream in a new object stream, so each serialize writes its own
 * header and each deserialize expects one. On reading, a class is looked up first in the supplied
 * loader and then, if absent there, through the standard ObjectInputStream resolution.
 */
package com.dorsavia.io;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

public class CLSerializer implements Serializer<Serializable> {
        private static final Log log = Logging.get(CLSerializer.class);

        private final ClassLoader cl;

        public CLSerializer(ClassLoader cl) {
            this.cl = cl;
        }

        @Override
        public void serialize(Serializable obj, OutputStream out) throws IOException {
            final ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(obj);
        }

        @Override
        public Serializable deserialize(InputStream in) throws IOException {
            // The custom stream is needed so that classes visible only to the supplied loader can
            // be resolved.
            final ObjectInputStream ois = new CLObjectInputStream(cl, in);
            try {
                return (Serializable)ois.readObject();
            } catch (ClassNotFoundException e) {
                // The checked ClassNotFoundException is turned into an IOException to fit the
                // Serializer signature, keeping only its message.
                throw new IOException("Class not found: " + e.getMessage());
            }
        }

        private static final class CLObjectInputStream extends ObjectInputStream {
            private final ClassLoader cl;

            protected CLObjectInputStream(final ClassLoader cl, final InputStream is) throws IOException, SecurityException {
                super(is);
                this.cl = cl;
            }

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    // Passing false loads the class without running its static initializers.
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException ex) {
                    log.info("%s was not found in class loader %s: trying in default one.", desc.getName(), cl);
                    return super.resolveClass(desc);
                }
            }
        }
    }
