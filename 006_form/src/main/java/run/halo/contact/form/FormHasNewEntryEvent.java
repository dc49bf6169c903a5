/*
 * Spring application event that carries a newly created form entry to listeners such as
 * FormHasNewEntryPublisher.
 */
package run.halo.contact.form;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.contact.form.entry.Entry;

public class FormHasNewEntryEvent extends ApplicationEvent {

    @Getter
    private final Entry entry;

    public FormHasNewEntryEvent(Object source, Entry entry) {
        super(source);
        this.entry = entry;
    }
}
