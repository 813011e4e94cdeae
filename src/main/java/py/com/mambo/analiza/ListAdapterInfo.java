/*
 * Lists the branch entries of the information reply. The constructor copies only the entries whose
 * tipo_informacion is SUCURSAL, and getCount, getItem and getView all index that copy. Each
 * getView call inflates a new row and fills its title and its HTML body from the entry.
 */
package py.com.mambo.analiza;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the SUCURSAL entries of the JSONArray from the information request, with one row
 * per branch.
 */
public class ListAdapterInfo extends BaseAdapter {
    private JSONArray sucursalesJSONArray;
    private Context mContext;
    private String tipoSucursal;

    /**
     * Keeps the input order: from [WEB, SUCURSAL A, MAIL, SUCURSAL B] the copy is [A, B], so the
     * count is 2 and position 1 is B.
     */
    public ListAdapterInfo(Context context, JSONArray response, String tipo) {
        mContext = context;
        sucursalesJSONArray = new JSONArray();
        for (int i = 0; i < response.length(); i++) {
            JSONObject entrada = response.optJSONObject(i);
            if ("SUCURSAL".equals(entrada.optString("tipo_informacion"))) {
                sucursalesJSONArray.put(entrada);
            }
        }
        tipoSucursal = tipo;
    }

    @Override
    public int getCount() {
        return sucursalesJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // If the lookup throws, the boxed Integer 0 is returned instead of an entry.
        Object sucursal = 0;

        try {
            sucursal = sucursalesJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sucursal;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext); // for drawing with this custom adapter
        // A new row is inflated on every call, with no parent, and convertView is not reused.
        LinearLayout row = (LinearLayout)inflater.inflate(R.layout.info_list_row, null);

        try {
            JSONObject sucursalJSON = (JSONObject) sucursalesJSONArray.get(position);

            // The constructor keeps only SUCURSAL entries, so this check holds for every stored
            // entry.
            if (sucursalJSON.getString("tipo_informacion").equals("SUCURSAL")) {
                TextView titulo = (TextView)row.findViewById(R.id.infoRowTituloTextView);
                titulo.setText(sucursalJSON.getString("titulo"));


                TextView contenidoHtml = (TextView)row.findViewById(R.id.infoRowContenidoHtml);

                String contenidoJson = sucursalJSON.getString("contenido_html");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contenidoHtml.setText(Html.fromHtml(contenidoJson, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    contenidoHtml.setText(Html.fromHtml(contenidoJson));
                }
            }

        } catch (JSONException e) {
            // A missing "titulo" or "contenido_html" is only logged, and the row is returned with
            // whatever was set before the failure.
            e.printStackTrace();
        }

        return row;
    }
}
