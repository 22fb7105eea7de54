package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final long tabId;

    public ResultCallback(MainActivity mainActivity, long j, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.tabId = j;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity;
        long j;
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                mainActivity = this.activity;
                j = this.tabId;
                mainActivity.mainHandler.post(new PushRegisterTask(0, j, mainActivity, str));
                return Unit.INSTANCE;
            case 1:
                JSONObject jSONObject = (JSONObject) obj;
                MainActivity mainActivity2 = this.activity;
                int i = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject, "");
                mainActivity2.replyResult(this.tabId, jSONObject);
                return Unit.INSTANCE;
            case 2:
                JSONObject jSONObject2 = (JSONObject) obj;
                MainActivity mainActivity3 = this.activity;
                int i2 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject2, "");
                mainActivity3.replyResult(this.tabId, jSONObject2);
                return Unit.INSTANCE;
            case 3:
                JSONObject jSONObject3 = (JSONObject) obj;
                MainActivity mainActivity4 = this.activity;
                int i3 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject3, "");
                mainActivity4.replyResult(this.tabId, jSONObject3);
                return Unit.INSTANCE;
            case 4:
                JSONObject jSONObject4 = (JSONObject) obj;
                MainActivity mainActivity5 = this.activity;
                int i4 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject4, "");
                mainActivity5.replyResult(this.tabId, jSONObject4);
                return Unit.INSTANCE;
            case 5:
                JSONObject jSONObject5 = (JSONObject) obj;
                MainActivity mainActivity6 = this.activity;
                int i5 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject5, "");
                mainActivity6.replyResult(this.tabId, jSONObject5);
                return Unit.INSTANCE;
            case 6:
                JSONObject jSONObject6 = (JSONObject) obj;
                MainActivity mainActivity7 = this.activity;
                int i6 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject6, "");
                mainActivity7.replyResult(this.tabId, jSONObject6);
                return Unit.INSTANCE;
            case 7:
                JSONObject jSONObject7 = (JSONObject) obj;
                MainActivity mainActivity8 = this.activity;
                int i7 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject7, "");
                mainActivity8.replyResult(this.tabId, jSONObject7);
                return Unit.INSTANCE;
            case 8:
                String str2 = (String) obj;
                mainActivity = this.activity;
                j = this.tabId;
                mainActivity.mainHandler.post(new PushRegisterTask(2, j, mainActivity, str2));
                return Unit.INSTANCE;
            default:
                JSONObject jSONObject8 = (JSONObject) obj;
                MainActivity mainActivity9 = this.activity;
                int i8 = MainActivity.ZERO_FLAG;
                Intrinsics.checkNotNullParameter(jSONObject8, "");
                mainActivity9.replyResult(this.tabId, jSONObject8);
                return Unit.INSTANCE;
        }
    }
}
