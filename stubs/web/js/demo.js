{
    host: 'https://conf.melvito.example/js/pages/',
    classes: [{ type_id: 'movie', type_name: '电影' }],
    list: 'list-{cls}-{pg}.html',
    item: 'ul.list&&li',
}
