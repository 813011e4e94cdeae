/*
 * Shows a list of string maps in a StickyListHeaders list in one of four modes: "paciente",
 * "guia", "orden" or "resultado". The constructor sorts the caller's list in place by the index
 * field. It sorts case-insensitively, descending for orden and resultado and ascending otherwise.
 * getView picks a layout by mode and binds text from the map or from its JSON "datos" value. It
 * also attaches a click listener that opens Ordenes, Description or VerPDF. getHeaderId and
 * getHeaderView group rows by the first character of the index field, and headers are visible only
 * in guia and paciente modes.
 */
package py.com.mambo.analiza;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    private Context currentContext;
    /**
     * The same list object the caller passed in, reordered by the constructor. Every position used
     * by getView, getHeaderId and getHeaderView refers to this sorted order.
     */
    private ArrayList<Map<String,String>> stringArray;
    private String indexField; // campo sobre el cual se calcula el indice
    /**
     * Fixed for the adapter's life. It drives the sort direction, the layout, the binding, the
     * click target and whether headers are visible.
     */
    private String modo;
    /**
     * A Volley queue whose pending requests tagged ORDENES_REQUEST or RESULTADOS_REQUEST are
     * cancelled before VerPDF is opened.
     */
    private RequestQueue curQueue;
    public StickyAdapter(Context context, ArrayList<Map<String,String>> stringArray,
                         String indexString , String modo, RequestQueue curQueue) {
        inflater = LayoutInflater.from(context);
        this.currentContext = context;
        this.stringArray = stringArray;
        this.indexField = indexString;
        this.modo = modo;
        this.curQueue = curQueue;
        // Every map must hold a non-null value under indexString, or get returns null and
        // compareToIgnoreCase throws NullPointerException while the list is sorted.
        Collections.sort(this.stringArray, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                int toReturn=0;
                switch (modo) {
                    case "orden":
                    case "resultado":
                        // Swapping the arguments reverses the order. For example, the values "b"
                        // and "a" sort to b, a here, but to a, b in the default branch.
                        toReturn = o2.get(indexString).compareToIgnoreCase(o1.get(indexString));
                        break;
                    default:
                        toReturn = o1.get(indexString).compareToIgnoreCase(o2.get(indexString));
                        break;
                }
                return toReturn;
            }
        });
    }
    @Override
    public int getCount() {
        return stringArray.size();
    }
    @Override
    public Object getItem(int position) {
        return stringArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // modo must be one of the four cases below; any other value leaves convertView null. The
        // "guia", "orden" and "resultado" rows use the layout that binds description.
        if (convertView == null) {
            // The holder is stored in the view's tag below, so a recycled convertView skips
            // inflation and lookups.
            holder = new ViewHolder();
            switch (modo) {
                case "paciente":
                    convertView = inflater.inflate(R.layout.pacientes_list_item, parent, false);

                    break;
                case "guia":
                case "orden":
                case "resultado":
                    convertView = inflater.inflate(R.layout.test_list_item_layout, parent, false);
                    // Only these three modes look up description; for paciente rows it stays null,
                    // and the paciente binding never touches it.
                    holder.description = (TextView) convertView.findViewById(R.id.descripcion);
                    break;
            }

            // Both layouts carry a TextView with id text, so this lookup is shared by every
            // handled mode.
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String, String> elementoMap = stringArray.get(position);
        // A fresh listener is set on every bind, replacing the one from the row this view showed
        // before. It captures this position's map.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewHolder curholder = (ViewHolder)v.getTag();
                // The text view's tag is set by the binding switch below: the map's id for guia,
                // paciente and orden, and CodOrden for resultado.
                String elementoId = curholder.text.getTag().toString();
                Log.d("click en", elementoId);
                switch (modo) {
                    case "paciente":

                        Intent intent = new Intent(currentContext, Ordenes.class);
                        // Paciente clicks read paciente_id and nombre from the map directly rather
                        // than from the tag.
                        intent.putExtra("IDPaciente", elementoMap.get("paciente_id"));
                        intent.putExtra("nombre", elementoMap.get("nombre"));

                        currentContext.startActivity(intent);
                        break;
                    case "guia":
                        Intent descriptionIntent = new Intent(currentContext, Description.class);
                        descriptionIntent.putExtra("id",elementoId);
                        currentContext.startActivity(descriptionIntent);
                        break;
                    case "orden":
                        Intent pdfActivity = new Intent(currentContext, VerPDF.class);
                        // Stays empty when datos is not valid JSON or lacks OrdenAnho, and the
                        // extra is then sent as "".
                        String OrdenAnho = "";
                        try {
                            JSONObject jsonDatosOrden =  new JSONObject(elementoMap.get("datos"));
                            OrdenAnho = jsonDatosOrden.getString("OrdenAnho");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pdfActivity.putExtra("CodOrden",elementoId);
                        pdfActivity.putExtra("OrdenAnho",OrdenAnho);
                        // Takes the row's text view content, which in orden mode holds the lab
                        // unit name set below.
                        pdfActivity.putExtra("fecha", curholder.text.getText());
                        // Volley does not deliver responses for cancelled requests, so list loads
                        // still pending stop before the viewer opens.
                        curQueue.cancelAll("ORDENES_REQUEST");
                        Log.d("STICKADAPTER", "CANCEL ORDENES REQUESTS");
                        currentContext.startActivity(pdfActivity);
                        break;
                    case "resultado":
                        Intent pdfActivityResultado = new Intent(currentContext, VerPDF.class);
                        String filename = "";
                        String Validado= "";
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(elementoMap.get("datos"));
                            // For OrdenAnho "A", CodOrden "15" and CodUnidadLab "3", this gives
                            // "A_15_3.pdf". Any missing key throws JSONException, which skips the
                            // remaining extras in this block.
                            filename = jsonObject.getString("OrdenAnho") + "_" + jsonObject.getString("CodOrden") + "_" + jsonObject.getString("CodUnidadLab") + ".pdf";
                            Log.d("filename",filename);
                            Validado = jsonObject.getString("Validado");
                            pdfActivityResultado.putExtra("CodOrden", jsonObject.getString("CodOrden"));
                            pdfActivityResultado.putExtra("OrdenAnho", jsonObject.getString("OrdenAnho"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(Validado.equals("0")){

                        }else{

                        }

                        pdfActivityResultado.putExtra("path", filename);
                        // In resultado mode, the row text is the reception date as formatted
                        // during binding.
                        pdfActivityResultado.putExtra("nombre",curholder.text.getText());

                        curQueue.cancelAll("RESULTADOS_REQUEST");
                        Log.d("STICKADAPTER", "CANCEL RESULTADOS REQUESTS");
                        currentContext.startActivity(pdfActivityResultado);

                        break;
                    default:

                        break;
                }
            }
        });
        switch (modo){
            case "guia":
                // Guia rows show the name with the preparation text beneath it.
                holder.text.setText(elementoMap.get("nombre"));
                holder.description.setText(elementoMap.get("preparacion"));
                // The empty-string concatenation turns an absent id into the text "null".
                holder.text.setTag(""+elementoMap.get("id"));
                break;
            case "paciente":
                JSONObject jsonDato = null;
                try {
                    jsonDato = new JSONObject(elementoMap.get("datos"));

                    Log.d("datos",jsonDato.toString());
                    // With an uppercase "Nombre" key, the first and last names are joined with a
                    // space, e.g. {"Nombre":"N","Apellido":"A"} becomes "N A". Otherwise the
                    // lowercase "nombre" value is used alone.
                    String nombreCompleto = (jsonDato.has("Nombre"))?jsonDato.getString("Nombre")+" "+jsonDato.getString("Apellido"): jsonDato.getString("nombre") ;

                    holder.text.setText(nombreCompleto);
                    holder.text.setTag(""+elementoMap.get("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "resultado":
                JSONObject datos = null;
                try {
                    datos = new JSONObject(elementoMap.get("datos"));
                    String fechaRecepcion = datos.getString("FechaRecepcion");
                    // The patterns are tried in order: the first is ISO-like, the second has two
                    // spaces after the month, the third has one. If none parses, parsedDate stays
                    // null, printing fails in the empty catch, and the raw string is shown.
                    DateTimeFormatter formatUnix = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withLocale( Locale.US );

                    // hh with a is a 12-hour clock with an AM/PM marker. Single m and s accept one
                    // or two digits, and SSS is milliseconds.
                    DateTimeFormatter formatServer = DateTimeFormat.forPattern("MMM  d yyyy hh:m:s:SSSa").withLocale( Locale.US );
                    DateTimeFormatter formatServer2 = DateTimeFormat.forPattern("MMM d yyyy hh:m:s:SSSa").withLocale( Locale.US );
                    LocalDateTime parsedDate = null;

                    try {
                        parsedDate = formatUnix.parseLocalDateTime(fechaRecepcion);
                    }catch (Exception e){
                        try {
                            parsedDate = formatServer.parseLocalDateTime(fechaRecepcion);
                        }catch (Exception ex){
                            try {
                                parsedDate = formatServer2.parseLocalDateTime(fechaRecepcion);
                            }catch (Exception exc){
                                exc.printStackTrace();
                            }

                        }
                    }

                    // Output is zero-padded day-month-year, whichever input pattern matched.
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy");
                    try {
                        fechaRecepcion = fmt.print(parsedDate);
                    }catch (Exception e){}

                    holder.text.setText(fechaRecepcion);
                    // The tag takes CodOrden from the map itself, not from datos, and the click
                    // listener reads it as the element id.
                    holder.text.setTag(elementoMap.get("CodOrden"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "orden":
                JSONObject datosOrden = null;
                try {
                    datosOrden = new JSONObject(elementoMap.get("datos"));
                    String unidadDescripcion = "";
                    // Codes 1 to 11 map to lab unit names. Any other code leaves unidadDescripcion
                    // empty, so the row's main text is blank.
                    switch (datosOrden.getString("CodUnidadLab")) {
                        case "1":
                            unidadDescripcion = "QUIMICA";
                            break;
                        case "2":
                            unidadDescripcion = "QUIMICA MANUAL";
                            break;
                        case "3":
                            unidadDescripcion = "HEMOGRAMA";
                            break;
                        case "4":
                            unidadDescripcion = "CRASIS SANGUINEA";
                            break;
                        case "5":
                            unidadDescripcion = "INMUNOLOGIA";
                            break;
                        case "6":
                            unidadDescripcion = "ORINA";
                            break;
                        case "7":
                            unidadDescripcion = "HECES";
                            break;
                        case "8":
                            unidadDescripcion = "ANALISIS ESPECIALES";
                            break;
                        case "9":
                            unidadDescripcion = "BACTERIOLOGIA";
                            break;
                        case "10":
                            unidadDescripcion = "LIQUIDOS";
                            break;
                        case "11":
                            unidadDescripcion = "TIPIFICACION";
                            break;
                    }
                    // FechaCarga is parsed only with the two server patterns, without the
                    // yyyy-MM-dd form tried for resultado.
                    String fecha = datosOrden.getString("FechaCarga");
                    DateTimeFormatter formatServer = DateTimeFormat.forPattern("MMM  d yyyy hh:m:s:SSSa").withLocale( Locale.US );
                    DateTimeFormatter formatServer2 = DateTimeFormat.forPattern("MMM d yyyy hh:m:s:SSSa").withLocale( Locale.US );
                    LocalDateTime parsedDate = null;
                    // A FechaCarga that matches neither pattern is shown as it came.
                    try {
                        parsedDate = formatServer.parseLocalDateTime(fecha);
                    }catch (Exception e){
                        try {
                            parsedDate = formatServer2.parseLocalDateTime(fecha);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy");

                    holder.text.setText(unidadDescripcion);
                    // The date goes to the second line; the unit name is the row's main text.
                    holder.description.setText(parsedDate == null ? fecha : fmt.print(parsedDate));
                    holder.text.setTag(""+elementoMap.get("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Padding is applied once at inflation; recycled headers keep it.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
            holder.text.setPadding(40 , 10, 40, 10);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String headerText = stringArray.get(position).get(indexField);
        // An empty value becomes "sin datos" so that subSequence(0, 1) has a character to take; a
        // null value would still throw.
        headerText = (headerText.isEmpty())? "sin datos" : headerText;
        CharSequence headerStart = headerText.subSequence(0, 1);

        // The header shows the first character in its original case, while getHeaderId groups by
        // its upper-case form.
        String headerTextToShow = ""+headerStart.charAt(0);
        if( modo.equals("guia") || modo.equals("paciente")) {
            holder.text.setText(headerTextToShow);
        }
        else
            holder.text.setVisibility(View.GONE);
        return convertView;
    }
    @Override
    public long getHeaderId(int position) {
        String headerText = stringArray.get(position).get(indexField);
        headerText = (headerText.isEmpty())? "sin datos" : headerText;
        // The header id is the UTF-16 code of the upper-cased first character, as the sort ignores
        // case: rows starting with 'a' and 'A' share one header. Empty fields share id 'S' with
        // values starting with 's'. This must stay in step with getHeaderView.
        return Character.toUpperCase(headerText.subSequence(0, 1).charAt(0));
    }
    /**
     * Caches view lookups per row. description is filled only for the guia, orden and resultado
     * layout.
     */
    class ViewHolder {
        TextView text;
        TextView description;
        TextView description2;
        ImageView listIcon;
    }
    class HeaderViewHolder {
        TextView text;
    }
}
