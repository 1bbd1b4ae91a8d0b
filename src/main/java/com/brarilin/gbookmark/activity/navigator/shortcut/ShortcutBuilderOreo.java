/*
 * Creates pinned shortcuts through ShortcutManager and ShortcutInfo.Builder, with every class,
 * method and field resolved by reflection at run time. The Oreo constructor does all lookups and
 * creates one ShortcutInfo.Builder for the given id. setAction and setIcon then configure that
 * builder in place. install and createShortcutResultIntent each build a ShortcutInfo from the
 * builder's state at the moment of the call, so label, intent and icon must be set first.
 */
package com.brarilin.gbookmark.activity.navigator.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.Build;

import com.brarilin.gbookmark.util.MethodReflection;

import java.lang.reflect.Constructor;

@TargetApi(Build.VERSION_CODES.O)
class ShortcutBuilderOreo implements ShortcutBuilder
{
    private final Oreo oreo;

    ShortcutBuilderOreo(Context context, String id, Intent intent, String shortName)
    {
        this.oreo = new Oreo(context, id);
        this.oreo.setAction(intent, shortName);
    }

    @Override
    public Intent createShortcutResultIntent()
    {
        return oreo.createShortcutResultIntent();
    }

    @Override
    public void install()
    {
        oreo.install();
    }

    @Override
    public ShortcutBuilder setIcon(int resId)
    {
        oreo.setIcon(resId);
        return this;
    }

    @Override
    public ShortcutBuilder setIcon(Bitmap bitmap)
    {
        oreo.setIcon(bitmap);
        return this;
    }

    /**
     * Binds one class so that several MethodReflection lookups on it share the same declaring
     * type.
     */
    private static class ClassFinder
    {
        final Class<?> classObject;

        ClassFinder(Class<?> classObject)
        {
            this.classObject = classObject;
        }

        MethodReflection method(String method, Class<?>... parameterTypes) throws NoSuchMethodException
        {
            return new MethodReflection(classObject, method, parameterTypes);
        }
    }

    static class Oreo
    {
        final Context context;
        final Class<?> shortcutManagerClass;
        final Class<?> shortcutInfoClass;
        final Class<?> shortcutInfoBuilderClass;
        final Class<?> iconClass;
        final Constructor<?> shortcutInfoBuilderConstructor;
        final MethodReflection icon_createWithResource;
        final MethodReflection icon_createWithBitmap;
        final MethodReflection builder_setShortLabel;
        final MethodReflection builder_setIcon;
        final MethodReflection builder_setIntent;
        final MethodReflection builder_build;
        private final MethodReflection shortcutManager_requestPinShortcut;
        private final MethodReflection shortcutManager_createShortcutResultIntent;
        final String context_shortcutServiceName;
        final Object shortcutManager;
        final Object shortcutInfoBuilder;

        /**
         * Any missing class, method or field, or any failure creating the service or builder, is
         * wrapped in a RuntimeException. A constructed Oreo therefore has every member set.
         */
        Oreo(Context context, String id)
        {
            this.context = context;
            try
            {
                this.shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
                this.shortcutInfoClass = Class.forName("android.content.pm.ShortcutInfo");
                this.shortcutInfoBuilderClass = Class.forName("android.content.pm.ShortcutInfo$Builder");
                this.iconClass = Class.forName("android.graphics.drawable.Icon");

                this.shortcutInfoBuilderConstructor = shortcutInfoBuilderClass.getConstructor(Context.class, String.class);
                this.icon_createWithResource = new MethodReflection(iconClass, "createWithResource", Context.class, int.class);
                this.icon_createWithBitmap = new MethodReflection(iconClass, "createWithBitmap", Bitmap.class);
                ClassFinder builderFinder = new ClassFinder(shortcutInfoBuilderClass);
                this.builder_setShortLabel = builderFinder.method("setShortLabel", CharSequence.class);
                this.builder_setIcon = builderFinder.method("setIcon", iconClass);
                this.builder_setIntent = builderFinder.method("setIntent", Intent.class);
                this.builder_build = builderFinder.method("build");
                this.shortcutManager_requestPinShortcut = new MethodReflection(shortcutManagerClass, "requestPinShortcut", shortcutInfoClass, IntentSender.class);
                this.shortcutManager_createShortcutResultIntent = new MethodReflection(shortcutManagerClass, "createShortcutResultIntent", shortcutInfoClass);
                // The service name is read from the static field Context.SHORTCUT_SERVICE through
                // reflection, hence the null receiver.
                this.context_shortcutServiceName = (String) Context.class.getField("SHORTCUT_SERVICE").get(null);

                this.shortcutManager = context.getSystemService(context_shortcutServiceName);
                // The builder is created once per Oreo with the shortcut id, and all later setters
                // change this same instance.
                this.shortcutInfoBuilder = this.shortcutInfoBuilderConstructor.newInstance(context, id);
            }
            catch (Exception e)
            {
                throw new RuntimeException("failed to reflection", e);
            }
        }

        /**
         * Builds a ShortcutInfo from the builder's current state and asks the manager for the
         * intent that describes it.
         */
        Intent createShortcutResultIntent()
        {
            Object shortcutInfo = builder_build.invokeSafety(shortcutInfoBuilder);
            return (Intent) shortcutManager_createShortcutResultIntent.invokeSafety(shortcutManager, shortcutInfo);
        }

        void install()
        {
            Object shortcutInfo = builder_build.invokeSafety(shortcutInfoBuilder);
            // The null IntentSender asks for no callback once the pin request is handled.
            shortcutManager_requestPinShortcut.invokeSafety(shortcutManager, shortcutInfo, null);
        }

        /**
         * Sets the short label shown with the shortcut and the intent it launches.
         */
        void setAction(Intent intent, String name)
        {
            builder_setShortLabel.invokeSafety(shortcutInfoBuilder, name);
            builder_setIntent.invokeSafety(shortcutInfoBuilder, intent);
        }

        void setIcon(int resId)
        {
            // createWithResource is static, hence the null receiver; the resource id is resolved
            // against this context.
            Object icon = icon_createWithResource.invokeSafety(null, context, resId);
            builder_setIcon.invokeSafety(shortcutInfoBuilder, icon);
        }

        void setIcon(Bitmap original)
        {
            Object icon = icon_createWithBitmap.invokeSafety(null, original);
            builder_setIcon.invokeSafety(shortcutInfoBuilder, icon);
        }
    }
}
