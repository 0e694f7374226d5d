/*
 * Checks that CommandsLogicTask ends the exchange cleanly when an Aria answer holds a command the
 * deserializer does not know. The parsed answer goes to the private processMessage together with
 * an empty reply list. The test checks both the return value and that no reply was queued.
 */
package com.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.json.CustomCommandDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsLogicTaskTest {

    @Test
    public void anUnknownAriaCommandEndsTheExchangeWithoutACrash() throws Exception {
        // Read as PosCommandsService reads the Aria answer: an unknown CMD becomes a null command.
        ResponseMessage answer = new GsonBuilder().registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"success\":true,\"body\":[{\"CMD\":\"NO_SUCH_CMD\",\"MAC\":\"0000000000000000\",\"DETAILS\":{}}]}", ResponseMessage.class);
        CommandsLogicTask task = CommandsLogicTask.INSTANCE(RuntimeEnvironment.getApplication(), null);
        // processMessage is private, so it is called through reflection with the answer and a list
        // that it fills with outgoing messages.
        Method processMessage = CommandsLogicTask.class.getDeclaredMethod("processMessage", ResponseMessage.class, List.class);
        processMessage.setAccessible(true);
        List<Message> replies = new ArrayList<>();
        // false means the exchange stops here, and the empty list shows that nothing was sent for
        // the null command.
        assertEquals(false, processMessage.invoke(task, answer, replies));
        assertTrue(replies.isEmpty());
        // Stops the task so it does not keep running after the test.
        task.stop(true);
    }
}
