package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands transactions to the engine that answers the code under test, and calls default
 * transaction initializers.
 */
public class InvokerFactory {
    private static final Logger logger = LoggerFactory.getLogger(InvokerFactory.class);
    /**
     * The only instance, since the constructor is private.
     */
    private static final InvokerFactory instance = new InvokerFactory();
    /**
     * One Gson is shared by all calls. The factory makes byte[] fields read and write as JSON
     * text.
     */
    private static final Gson gson = new GsonBuilder()
                                           .registerTypeAdapterFactory(new CodeSvTypeFactory())
                                           .create();

    private InvokerFactory() {}

    public static InvokerFactory getInstance() {
        return instance;
    }

    /**
     * Virtualizes a transaction.
     * @param dsl - the transaction's DSL
     * @param httpsConfig - https configuration, or null
     */
    public void invokeWithHttps(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        logger.info("Virtualizing {} {}", dsl.getMethod(), dsl.getUrl());
        // Replaces any transaction already stored for the same method and URL.
        HttpConnection.virtualize(dsl, httpsConfig);
    }

    /**
     * Virtualizes a transaction given as DSL text.
     * @param dsl - the transaction's DSL as JSON text
     * @param httpsConfig - https configuration, or null
     */
    public void invokeWithHttps(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        try {
            // Only JsonParseException and its subclasses, such as JsonSyntaxException, become
            // TransactionException. Other runtime failures pass through as they are.
            invokeWithHttps(gson.fromJson(dsl, CodeSvDsl.class), httpsConfig);
        } catch (JsonParseException e) {
            throw new TransactionException("Failed to parse transaction dsl: " + e.getMessage(), e);
        }
    }

    /**
     * Calls the default transaction initializer: the method of the class that takes the url, on a
     * new instance of the class unless the method is static.
     * @param className - the name of the class
     * @param method - the name of the method
     * @param url - the URL used for the transaction
     */
    public void invokeDefault(String className, String method, String url) {
        try {
            Class<?> initClass = Class.forName(className);
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // String.
            Method initMethod = initClass.getMethod(method, String.class);
            // As in ClassRepoTransaction, a non-static initializer gets a fresh instance from the
            // no-argument constructor on each call.
            initMethod.invoke(Modifier.isStatic(initMethod.getModifiers()) ? null : initClass.getDeclaredConstructor().newInstance(), url);
        } catch (ClassNotFoundException e) {
            throw new TransactionException("Default transaction initializer class not found: " + className, e);
        } catch (NoSuchMethodException e) {
            throw new TransactionException("Default transaction initializer not found: " + className + "." + method + "(String)", e);
        } catch (ReflectiveOperationException e) {
            // This catch must stay last. The two above are ReflectiveOperationExceptions too, and
            // an exception thrown by the initializer arrives here wrapped in
            // InvocationTargetException.
            throw new TransactionException("Failed to invoke default transaction initializer " + className + "." + method, e);
        }
    }
}
