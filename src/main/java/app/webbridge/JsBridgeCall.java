package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Every kind does the same thing: it casts the two arguments to an event name and a JSON payload
 * and passes them to MainActivity.emit. kind only tells instances apart.
 */
public final class JsBridgeCall extends FunctionReferenceImpl implements Function2 {
   public final int kind;

   /**
    * Every argument except kind and extra is passed to the superclass unchanged.
    */
   public JsBridgeCall(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
      super(arity, receiver, owner, name, signature, flags);
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      String event;
      JSONObject payload;
      switch(kind) {
         case 0:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.receiver).emit(event, payload);
            return Unit.INSTANCE;
         case 1:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.receiver).emit(event, payload);
            return Unit.INSTANCE;
         case 2:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.receiver).emit(event, payload);
            return Unit.INSTANCE;
         case 3:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.receiver).emit(event, payload);
            return Unit.INSTANCE;
         case 4:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.receiver).emit(event, payload);
            return Unit.INSTANCE;
         default:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.receiver).emit(event, payload);
            return Unit.INSTANCE;
      }
   }
}
