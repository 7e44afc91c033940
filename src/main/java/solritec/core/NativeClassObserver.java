package solritec.core;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class NativeClassObserver {
    static Thread observeClassLoad(Instrumentation instrumentation, String binaryClassName,
                                   Consumer<Class<?>> observer) {
        CountDownLatch loaded = new CountDownLatch(1);
        AtomicReference<ClassLoader> classLoader = new AtomicReference<ClassLoader>();
        final String internalName = binaryClassName.replace('.', '/');
        ClassFileTransformer transformer = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className,
                                    Class<?> redefinedClass, ProtectionDomain domain,
                                    byte[] currentBytecode) {
                if (internalName.equals(className)) {
                    classLoader.set(loader);
                    loaded.countDown();
                }
                return null;
            }
        };

        instrumentation.addTransformer(transformer);
        Thread thread = new Thread(() -> {
            try {
                Class<?> nativeClass = null;
                for (Class<?> candidate : instrumentation.getAllLoadedClasses()) {
                    if (candidate.getName().equals(binaryClassName)) {
                        nativeClass = candidate;
                        break;
                    }
                }
                if (nativeClass == null) {
                    loaded.await();
                    nativeClass = Class.forName(binaryClassName, false, classLoader.get());
                }
                observer.accept(nativeClass);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                ThievingAgent.log("Native startup observer unavailable for " + binaryClassName
                        + ": " + e.getClass().getSimpleName());
            } finally {
                instrumentation.removeTransformer(transformer);
            }
        }, "RSPSMate-native-class-" + binaryClassName);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private NativeClassObserver() {}
}
