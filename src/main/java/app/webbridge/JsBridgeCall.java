package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

/**
 * Every kind does the same thing: it casts the two arguments to an event name and a JSON payload
 * and passes them to MainActivity.emitEvent. kind only tells instances apart.
 */
public final class JsBridgeCall extends g4.f_2 implements f4.p_2 {
   public final int kind;

   /**
    * Every argument except kind is passed to the superclass unchanged.
    */
   public JsBridgeCall(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
      super(arity, receiver, owner, name, signature, flags, extra);
      this.kind = kind;
   }

   @Override
   public final Object d(Object first, Object second) {
      String event;
      JSONObject payload;
      switch(kind) {
         case 0:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.c).emitEvent(event, payload);
            return v3.h_2.a;
         case 1:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.c).emitEvent(event, payload);
            return v3.h_2.a;
         case 2:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.c).emitEvent(event, payload);
            return v3.h_2.a;
         case 3:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.c).emitEvent(event, payload);
            return v3.h_2.a;
         case 4:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.c).emitEvent(event, payload);
            return v3.h_2.a;
         default:
            event = (String)first;
            payload = (JSONObject)second;
            ((MainActivity)this.c).emitEvent(event, payload);
            return v3.h_2.a;
      }
   }
}
