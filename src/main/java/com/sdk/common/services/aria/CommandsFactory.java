/*
 * Routes command traffic to one of two singleton services based on AbstractLogic.isTap2Phone():
 * T2PCommandService when it is true, PosCommandsService otherwise. init, reload and execute each
 * check the flag again, so they reach the same service only if the flag does not change between
 * calls. That service must have been set up by init or reload before execute sends a message list
 * synchronously.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.MacException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.List;

public class CommandsFactory {

    public static ResponseMessage execute(List<Message> messages) throws NotInitializedException, CryptoDeviceException, NetworkException, MacException {
        if (AbstractLogic.isTap2Phone()) {
            return T2PCommandService.INSTANCE.sendCommandsSync(messages);
        } else {
            return PosCommandsService.INSTANCE.sendCommandsSync(messages);
        }
    }

    public static void init(Context context) throws IncorrectAddressException {
        if (AbstractLogic.isTap2Phone()) {
            T2PCommandService.INSTANCE.init(context);
        } else {
            PosCommandsService.INSTANCE.init(context);
        }
    }

    /**
     * Passes the new address, its type, the port and the protocol unchanged to whichever service
     * the flag selects.
     */
    public static void reload(Context context, String address, AddressType addressType, String port, Protocol protocol) throws IncorrectAddressException {
        if (AbstractLogic.isTap2Phone()) {
            T2PCommandService.INSTANCE.reload(context, address, addressType, port, protocol);
        } else {
            PosCommandsService.INSTANCE.reload(context, address, addressType, port, protocol);
        }
    }

}
