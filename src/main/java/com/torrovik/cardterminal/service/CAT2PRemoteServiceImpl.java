/*
 * Posts the tap2phone CA onboarding requests and parses each reply as a CAT2PResponseMessage. The
 * four public calls differ only in the method name whose path they look up. post serializes the
 * body with the inherited Gson, executes it against the inherited destination and lets
 * checkResponse run the parser. Paths are read by reflection from the API interface on every call,
 * so a subclass only has to supply the interface. The inherited initialized flag must be set
 * before any call, or NotInitializedException is thrown.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.aria.BaseCurlRemoteService;
import com.sdk.common.services.aria.RemoteResult;

import java.lang.reflect.Method;

import retrofit2.http.POST;

/**
 * Client of the tap2phone CA server over the native HTTP bridge. The paths of the requests are
 * those the API interface given to the constructor declares with {@link POST} on its methods of
 * the same name (init: "reg/init", getCerts: "reg/certs"); hello goes to init's path and check to
 * getCerts' path unless the interface names them.
 */
public abstract class CAT2PRemoteServiceImpl extends BaseCurlRemoteService {

    private final Class<?> api;

    protected CAT2PRemoteServiceImpl(Class<?> api) {
        this.api = api;
    }

    public CAT2PResponseMessage init(CAInitRequestMessage messageData) throws NotInitializedException, NetworkException {
        return post(path("init", null), messageData);
    }

    public CAT2PResponseMessage hello(CAInitRequestMessage messageData) throws NotInitializedException, NetworkException {
        return post(path("hello", "init"), messageData);
    }

    public CAT2PResponseMessage getCerts(CAT2PCertRequestMessage messageData) throws NotInitializedException, NetworkException {
        return post(path("getCerts", null), messageData);
    }

    public CAT2PResponseMessage check(CAT2PCertRequestMessage messageData) throws NotInitializedException, NetworkException {
        return post(path("check", "getCerts"), messageData);
    }

    /**
     * Shared by all four requests. The Gson that writes the body is also the one that reads the
     * reply.
     */
    private CAT2PResponseMessage post(String path, Object body) throws NotInitializedException, NetworkException {
        // Checked before any network work, so an uninitialized service never sends anything.
        if (!initialized) {
            throw new NotInitializedException();
        }
        final Gson gson = getGson();
        final RemoteResult result = execute(path, gson.toJson(body), destination());
        // The parser reads result.responseBody only when checkResponse calls parseInternal. The
        // anonymous class captures result and gson, which is why both are final.
        return checkResponse(result, new JsonResponseParser<CAT2PResponseMessage>() {
            @Override
            public CAT2PResponseMessage parseInternal() {
                return gson.fromJson(result.responseBody, CAT2PResponseMessage.class);
            }
        });
    }

    /**
     * The value of {@link POST} on the API method called name, or on the one called fallback.
     */
    private String path(String name, String fallback) {
        // getMethods lists public methods, including inherited ones. A method with the right name
        // but no @POST is passed over.
        for (Method method : api.getMethods()) {
            POST post = method.getAnnotation(POST.class);
            if (post != null && method.getName().equals(name)) {
                return post.value();
            }
        }
        // The recursive call passes a null fallback, so lookup goes at most two levels deep. For
        // example, hello finds no "hello" method, recurses with "init" and returns init's path
        // ("reg/init").
        if (fallback != null) {
            return path(fallback, null);
        }
        // Reached when neither name has a @POST method, for example "…Api declares no POST init"
        // for init.
        throw new IllegalStateException(api.getName() + " declares no POST " + name);
    }
}
