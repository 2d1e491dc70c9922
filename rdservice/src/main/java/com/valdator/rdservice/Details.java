/*
 * Builds a two-column table of device and service settings when the screen is created. Each label
 * in a fixed list becomes a row, and its value is read from stored preferences, with one fixed
 * value and small text changes for some entries. Rows are made in code and added to the layout's
 * table, with alternating background colours. Values are read only once, so they show the
 * preferences as they were when the activity opened.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class Details extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout and the rows added below
        // pick it up.
        setTheme(android.R.style.Theme_DeviceDefault_Light);
        setContentView(R.layout.layout_info);


        // The array order is the row order on screen. Each string is both the visible label and
        // the switch key below, so renaming a label means renaming its case too.
        String vals[]={"MI","DPID","RDSID","RDSVER","DC","SRNO","PASSWORD","WHITELIST","STATUS","CUSTOMER","RDS EXPIRY","CERT EXPIRY(P)","CERT EXPIRY(PP)","CERT EXPIRY(S)","CERT EXPIRY(D)","CERT EXPIRY(DP)"};
        String txt="";
        TextView labelView=null,valueView=null;
        TableLayout mLayout=findViewById(R.id.tbllayout);
        TableRow tRow=null;
        int cnt=0;
        for(int i=0;i<vals.length;i++){
            txt=vals[i];
            tRow = new TableRow(this);
            tRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
            // cnt counts rows from 1, so odd rows get the second colour and even rows the first,
            // giving alternating stripes.
            if((++cnt)%2==0) {
                tRow.setBackgroundColor(Color.parseColor("#C8D9CD"));
            }else{
                tRow.setBackgroundColor(Color.parseColor("#CCFFCC"));
            }
            tRow.setPadding(5,10, 5,10);

            labelView=new TextView(this);
            labelView.setText(txt);
            labelView.setTypeface(null, Typeface.BOLD);
            labelView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
            tRow.addView(labelView);
            // Most labels read a preference whose key differs from the label text, e.g. SRNO reads
            // 'serial' and STATUS reads 'status'. Each read passes a fallback string.
            switch (txt){
                case  "MI":
                    txt=PreferrenceConnector.readString(this,"MI","Not Initialized");
                    break;
                case "STATUS":
                    txt=PreferrenceConnector.readString(this,"status","Not Initialized");
                    break;
                case "CERT EXPIRY(PP)":
                    txt=PreferrenceConnector.readString(this,"ppcertexpiry","Not Initialized");
                    break;
                case "CERT EXPIRY(P)":
                    txt=PreferrenceConnector.readString(this,"pcertexpiry","Not Initialized");
                    break;
                case "CERT EXPIRY(D)":
                    txt=PreferrenceConnector.readString(this,"dcertexpiry","Not Initialized");
                    break;
                case "CERT EXPIRY(S)":
                    txt=PreferrenceConnector.readString(this,"scertexpiry","Not Initialized");
                    break;
                case "PASSWORD":
                    txt=PreferrenceConnector.readString(this,"devpass","No");
                    break;
                case "CERT EXPIRY(DP)":
                    txt=PreferrenceConnector.readString(this,"dpcertexpiry","Not Initialized");
                    break;
                case "DPID":
                    // DPID is a constant and is not read from preferences.
                    txt="VALDATOR.SGI";
                    break;
                case "RDSID":
                    txt=PreferrenceConnector.readString(this,"RDSID","Not Initialized");
                    break;
                case "RDS EXPIRY":
                    txt=PreferrenceConnector.readString(this,"rdsExp","Not Initialized");
                    break;
                case "RDSVER":
                    txt=PreferrenceConnector.readString(this,"RDSVER","Not Initialized");
                    break;
                case "SRNO":
                    txt=PreferrenceConnector.readString(this,"serial","Not Initialized");
                    break;
                case "WHITELIST":
                    txt=PreferrenceConnector.readString(this,"whitelist","all;");
                    // A stored whitelist containing 'P$:' is replaced by a fixed message. With
                    // nothing stored, the fallback 'all;' is shown.
                    if(txt.contains("P$:")){
                        txt="NOT AVAILABLE";
                    }

                    break;
                case "CUSTOMER":
                    txt=PreferrenceConnector.readString(this,"customer","Not Initialized");
                    break;
                case "DC":
                    txt=PreferrenceConnector.readString(this,"dc","Not Initialized");
                    // Spaces out hyphens, e.g. 'A-B' becomes 'A - B'.
                    txt=txt.replace("-"," - ");
                    Log.e("Dc",txt);
                    break;
                default:
                    // Every label in vals has a case, so a blank value appears only for a label
                    // added without one.
                    txt="";

            }
            valueView=new TextView(this);
           valueView.setText(txt);
            // Left padding is 80 dp converted to pixels: at density 2.0 that is 160 px.
            valueView.setPadding((int)(80 * getResources().getDisplayMetrics().density), 10, 0, 10);
            valueView.setTypeface(null, Typeface.BOLD);
            // Zero width with weight 8 lets the value column fill the row's remaining width
            // instead of sizing to its text.
            valueView.setLayoutParams(new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,8));
            tRow.addView(valueView);

           mLayout.addView(tRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
